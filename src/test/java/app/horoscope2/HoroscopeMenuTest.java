/*
 * Drives the horoscope screen's options menu under Robolectric. The menu is filled into a RoboMenu
 * by calling onCreateOptionsMenu directly, items are clicked through RoboMenuItem, and each
 * resulting start is read from the activity shadow's queue of started intents. Firebase is reset
 * and initialised before each test. The rate item opens a rating dialog. Its negative answers lead
 * to a feedback email chooser, and a like leads to a thank-you dialog and then the store listing.
 * No follow-up dialog appears once the activity is finishing.
 */
package app.horoscope2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;

import com.galvizo.discovery.aries.R;
import com.galvizo.discovery.h12.activity.Horoscope12TemplateActivity;
import com.galvizo.discovery.h12.activity.RemoveAdsActivity;
import com.galvizo.discovery.h12.activity.SettingsActivity;
import com.galvizo.discovery.h12.activity.SignCompatibilityChoiceActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.feedback.AppFeedbackHelper;
import preferences.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeMenuTest {

    @Before
    public void setUp() {
        // Clearing first drops the instance left by an earlier test, so initializeApp does not
        // meet an existing default app.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    private static Activity horoscope() {
        // Sign 1 and the today type are passed as the extras the screen reads.
        Intent intent = new Intent().putExtra("extra_sign", 1).putExtra("extra_type", "type_today");
        return Robolectric.buildActivity(Horoscope12TemplateActivity.class, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * The count is checked first and then each title in order, so a missing item and a reordered
     * item both fail.
     */
    private static void assertTitles(Activity activity, Menu menu, int... titles) {
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), menu.getItem(i).getTitle().toString());
        }
    }

    /**
     * Matches items by displayed title and returns the next started intent. That intent is null
     * when the click starts nothing, as with the rate item, which only shows a dialog. Throws when
     * no item has the title.
     */
    private static Intent clickItem(Activity activity, Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                ((RoboMenuItem) menu.getItem(i)).click();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no item " + activity.getString(title));
    }

    private static Dialog openRateDialog(Activity activity) {
        clickItem(activity, menu(activity), R.string.menu_rate);
        // getLatestDialog returns the most recent dialog shown in the test, so this relies on the
        // rate click having just shown one.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        return rate;
    }

    @Test
    public void itemsOpenTheirTargets() {
        Activity activity = horoscope();
        Menu menu = menu(activity);
        assertTitles(activity, menu, R.string.menu_remove_ads, R.string.menu_share, R.string.menu_other_signs,
                R.string.menu_rate, R.string.menu_settings);

        assertEquals(RemoveAdsActivity.class.getName(), clickItem(activity, menu, R.string.menu_remove_ads).getComponent().getClassName());
        // The share text is set just before the share click, which expects that exact text in the
        // shared intent.
        AppPreferences.getInstance(activity).setShareText("Aries today");
        Intent chooser = clickItem(activity, menu, R.string.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent carries
        // the shared text.
        assertEquals("Aries today", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Intent store = clickItem(activity, menu, R.string.menu_other_signs);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
        assertNotNull(openRateDialog(activity).findViewById(R.id.imageButtonLike));
        assertEquals(SettingsActivity.class.getName(), clickItem(activity, menu, R.string.menu_settings).getComponent().getClassName());

        // Without ads there is nothing to remove; a screen that does not share has no share item.
        AppFeedbackHelper.setAdsAllowed(activity, false);
        // This screen is built after ads are turned off, and its menu lacks both the remove-ads
        // item and the share item, leaving three items.
        Activity choice = Robolectric.buildActivity(SignCompatibilityChoiceActivity.class).setup().get();
        assertTitles(choice, menu(choice), R.string.menu_other_signs, R.string.menu_rate, R.string.menu_settings);
    }

    @Test
    public void notGoodAndSoSoLeadToFeedbackEmail() {
        Activity activity = horoscope();
        // A fake mail app is registered for text/plain sends so that the feedback path finds a
        // handler for its send intent.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "com.example.mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        for (int answer : new int[]{R.id.imageButtonNotGood, R.id.imageButtonSoSo}) {
            // Reset each round so getLatestAlertDialog returns this round's dialog and not the
            // previous one.
            ShadowAlertDialog.reset();
            Dialog rate = openRateDialog(activity);
            rate.findViewById(answer).performClick();
            // Answering the rating dialog dismisses it, and the feedback dialog is then checked
            // separately.
            assertFalse(rate.isShowing());
            AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(feedback.isShowing());
            assertEquals(activity.getString(R.string.dialog_help_us_improve_title), shadowOf(feedback).getTitle().toString());
            feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The positive button starts a chooser whose inner intent is the email, addressed only
            // to the support address.
            Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{activity.getString(R.string.email_support)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        // A screen that is closing shows no feedback dialog
        ShadowAlertDialog.reset();
        Dialog rate = openRateDialog(activity);
        // The activity is finished before the answer is clicked, and the check that follows
        // expects no alert dialog at all.
        activity.finish();
        rate.findViewById(R.id.imageButtonNotGood).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void likeWithoutPlayStoreThanksAndOpensStoreListing() throws Exception {
        Activity activity = horoscope();
        openRateDialog(activity).findViewById(R.id.imageButtonLike).performClick();
        // The thank-you dialog is checked only after polling: the main looper is idled and the
        // thread sleeps in 20 ms steps, up to 50 tries (about one second), until some alert dialog
        // exists. If none appears in time, the next line fails on null.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_thank_you_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The listing opens through a view intent whose data starts with the store base URL
        // string.
        assertTrue(store.getDataString().startsWith(activity.getString(R.string.store_base_url)));

        // nor a thank-you dialog
        ShadowAlertDialog.reset();
        // The activity is finished right after the like, and then the full polling time still
        // runs. Any late callback has therefore had its chance before the null check.
        openRateDialog(activity).findViewById(R.id.imageButtonLike).performClick();
        activity.finish();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
