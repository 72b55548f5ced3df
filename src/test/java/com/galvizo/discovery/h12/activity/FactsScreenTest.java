/*
 * Tests the facts screen and the home screen's fact of the day against the facts assets.
 * Robolectric's main looper controls time: idle advances the clock so that countdowns and
 * re-enable timers fire. The activity package is instrumented so that its System.currentTimeMillis
 * reads follow that same clock. facts loads the expected texts for one language, with the sign
 * name substituted, so that on-screen text can be matched against them. FirebaseApp is reset and
 * initialised before every test.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import app.feedback.AppFeedbackHelper;

// instrumented, so that the screen's System.currentTimeMillis follows Robolectric's clock
@Config(instrumentedPackages = "com.galvizo.discovery.h12.activity")
@RunWith(RobolectricTestRunner.class)
public class FactsScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    /** The asset's facts as shown: the sign's name in place of @SIGN. */
    private Set<String> facts(String lang) throws Exception {
        try (InputStream in = app.getAssets().open("facts_" + lang + ".json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Set<String> facts = new HashSet<>();
            // A set, so duplicate bodies in the asset collapse and order does not matter.
            for (int i = 0; i < array.length(); i++) facts.add(array.getJSONObject(i).getString("body").replace("@SIGN", "#Aries"));
            return facts;
        }
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock and runs every task that falls due within that span,
        // including delayed countdown posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void factOfTheDayRandomFactWithGrowingWaitResetAndShare() throws Exception {
        // the screen reads both System.currentTimeMillis and Calendar (real time): start the clock at the real time
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Activity a = Robolectric.buildActivity(FactsActivity.class).setup().get();
        TextView fact = a.findViewById(R.id.moreFactButton);
        Button random = a.findViewById(R.id.buttonRandom);
        String title = a.getString(R.string.random_fact);
        // The first fact shown must be one of the asset's facts, and the failure message shows the
        // text that was found.
        assertTrue(fact.getText().toString(), facts("en").contains(fact.getText().toString()));
        assertTrue(random.isEnabled());
        // Ads are allowed by default, so the skip-wait button is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonNoWaiting).getVisibility());

        for (int press = 1; press <= 20; press++) {
            random.performClick();
            assertFalse(random.isEnabled());
            assertTrue(facts("en").contains(fact.getText().toString()));
            idle(10);
            // The wait starts at 5 s and grows by 10 s per press, capped at 300 s. Press 6 waits
            // 55 s, press 7 waits 65 s, and press 20 waits 195 s, so the cap is not reached within
            // this loop.
            int wait = Math.min(5 + 10 * (press - 1), 300);
            // Waits under 60 s are shown in seconds. Longer waits are shown in whole minutes
            // rounded down, for example 195 s shows as 3 min.
            assertEquals(title + " (" + (wait >= 60 ? wait / 60 + " min" : wait + " s") + ")", random.getText().toString());
            idle(1000);
            // One second later a seconds label has counted down by one. Minute labels are not
            // checked after this tick.
            if (wait < 60) assertEquals(title + " (" + (wait - 1) + " s)", random.getText().toString());
            // After the full wait the button is enabled again and shows the bare title.
            idle(wait * 1000L);
            assertTrue(random.isEnabled());
            assertEquals(title, random.getText().toString());
        }
        // After twenty presses a toast announces the waiting-time reset, with "1" as its argument.
        assertEquals(a.getString(R.string.notification_reset_waiting_time_facts, "1"), ShadowToast.getTextOfLatestToast());
        // Moving the clock two days ahead makes the next press wait only 5 s again.
        SystemClock.setCurrentTimeMillis(Instant.now().plus(Duration.ofDays(2)).toEpochMilli());
        random.performClick();
        idle(10);
        assertEquals(title + " (5 s)", random.getText().toString());

        a.findViewById(R.id.share_generic).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the facts title and the current fact, then a blank line, the
        // promotion text and the short store link.
        assertEquals(a.getString(R.string.title_facts) + ":\n" + fact.getText() + "\n\n" + a.getString(R.string.share_app_content)
                + " " + a.getString(R.string.play_url_short), send.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.buttonNoWaiting).performClick();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With ads turned off, a new screen hides the skip-wait button and leaves the random
        // button enabled after a press.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_is_allowed_to_display_ad", false).commit();
        Activity premium = Robolectric.buildActivity(FactsActivity.class).setup().get();
        assertEquals(View.GONE, premium.findViewById(R.id.buttonNoWaiting).getVisibility());
        premium.findViewById(R.id.buttonRandom).performClick();
        assertTrue(premium.findViewById(R.id.buttonRandom).isEnabled());
    }

    @Test
    public void aReopenedScreenResumesTheWaitUnlessARewardEndedIt() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // A press on one screen starts a 5 s wait. A screen opened afterwards shows its random
        // button disabled until that wait runs out.
        Robolectric.buildActivity(FactsActivity.class).setup().get().findViewById(R.id.buttonRandom).performClick();
        idle(10);
        Activity a = Robolectric.buildActivity(FactsActivity.class).setup().get();
        Button random = a.findViewById(R.id.buttonRandom);
        assertFalse(random.isEnabled());
        // Six seconds cover the remaining 5 s wait.
        idle(6000);
        assertTrue(random.isEnabled());
        random.performClick();
        idle(10);
        // reopening counted no press: the second press waits 5 + 10 s
        assertEquals(app.getString(R.string.random_fact) + " (15 s)", random.getText().toString());

        // A stub RewardedAd is placed in the private field by reflection. Its show grants the
        // reward at once, so clicking the dialog's watch-ad view ends the wait without loading any
        // real ad.
        Field rewardedAd = FactsActivity.class.getDeclaredField("rewardedAd");
        rewardedAd.setAccessible(true);
        rewardedAd.set(a, new RewardedAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) {}
            @Override public void show(Activity activity, OnUserEarnedRewardListener listener) {
                listener.onUserEarnedReward(null);
            }
        });
        a.findViewById(R.id.buttonNoWaiting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.viewWatchAd).performClick();
        idle(1000);
        // The reward lifts the 15 s wait after only one second.
        assertTrue(random.isEnabled());
        // A freshly opened screen also finds the wait ended, so the reward outlasts this screen.
        assertTrue(Robolectric.buildActivity(FactsActivity.class).setup().get().findViewById(R.id.buttonRandom).isEnabled());
    }

    @Test
    public void randomFactsReachEveryFactOfTheAsset() throws Exception {
        Set<String> seen = new HashSet<>();
        // Three hundred random draws must produce exactly the asset's fact set. Html.fromHtml
        // turns each fact into plain text before it is compared with the expected set.
        for (int i = 0; i < 300; i++) seen.add(Html.fromHtml(AppFeedbackHelper.getRandomFact(app, "en", false)).toString());
        assertEquals(facts("en"), seen);
    }

    @Test
    public void homeShowsTheFactOfTheDayInTheChosenLanguage() throws Exception {
        // A first home screen is built once before the loop and not used further.
        Robolectric.buildActivity(HomeActivity.class).setup();
        for (String lang : new String[]{"en", "fr", "es", "de", "pt"}) {
            // commit writes synchronously, so the screen built next reads the new language.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_langage", lang).commit();
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Portuguese hides the fact layout and the other four languages show it. The language
            // is used as the assertion message.
            assertEquals(lang, lang.equals("pt") ? View.GONE : View.VISIBLE, home.findViewById(R.id.layoutFact).getVisibility());
            String fact = ((TextView) home.findViewById(R.id.signFact)).getText().toString();
            if (!lang.equals("pt")) assertTrue(lang + ": " + fact, facts(lang).contains(fact));
        }
    }
}
