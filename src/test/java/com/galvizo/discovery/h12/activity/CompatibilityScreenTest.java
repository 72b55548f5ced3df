/*
 * Clicks each of the twelve sign cards on the compatibility choice screen and checks that each
 * click starts the result screen with sign numbers 1 to 12. It then opens the seventh intent with
 * a JSON file written into a temporary folder. The system property points storage reads at that
 * folder, and tearDown clears it so later tests do not inherit it. Helpers from
 * HoroscopeScreenTest write the file and read the list rows.
 */
package com.galvizo.discovery.h12.activity;

import static com.galvizo.discovery.h12.activity.HoroscopeScreenTest.list;
import static com.galvizo.discovery.h12.activity.HoroscopeScreenTest.row;
import static com.galvizo.discovery.h12.activity.HoroscopeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityScreenTest {
    @Rule public TemporaryFolder storage = new TemporaryFolder();

    @After public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Returns the drawable resource the ImageView's drawable was created from, as recorded by the
     * drawable's shadow.
     */
    private static int logo(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachSignCardOpensItsResultWithBothLogosAndTheCards() throws Exception {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        Activity choice = Robolectric.buildActivity(SignCompatibilityChoiceActivity.class).setup().get();
        int[] cards = {R.id.cardSign1, R.id.cardSign2, R.id.cardSign3, R.id.cardSign4, R.id.cardSign5, R.id.cardSign6,
                R.id.cardSign7, R.id.cardSign8, R.id.cardSign9, R.id.cardSign10, R.id.cardSign11, R.id.cardSign12};
        Intent libra = null;
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // before the next click.
        for (int i = 0; i < 12; i++) {
            choice.findViewById(cards[i]).performClick();
            Intent next = shadowOf(choice).getNextStartedActivity();
            assertEquals(SignCompatibilityResultActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i + 1, next.getIntExtra("extra_sign", 0));
            // Index 6 is the seventh card, sign number 7. Its intent is kept to open the result
            // screen.
            if (i == 6) libra = next;
        }

        // The file name carries the pair 1 and 7. Its categories are stored in descending order,
        // so the rows checked below show Overall (order 1) first and Love (order 2) second.
        HoroscopeScreenTest.write(storage, "compatibility/Aries/compatibility_1_7.json",
                "{\"categories\":[{\"order\":2,\"title\":\"Love\",\"text\":\"L\"},{\"order\":1,\"title\":\"Overall\",\"text\":\"O\"}]}");
        Activity result = Robolectric.buildActivity(SignCompatibilityResultActivity.class, libra).setup().get();
        RecyclerView rv = list(result, 3);
        assertEquals(R.drawable.logo_aries, logo(result, R.id.logoSign1));
        assertEquals(R.drawable.logo_libra, logo(result, R.id.logoSign2));
        assertEquals("Overall", text(row(rv, 0), R.id.title_text));
        assertEquals("L", text(row(rv, 1), R.id.content_text));
        // The rating bar is hidden in compatibility rows.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.ratingbar).getVisibility());
        // The third row holds the footer string.
        assertEquals(result.getString(R.string.footer_text), text(row(rv, 2), 0));
    }
}
