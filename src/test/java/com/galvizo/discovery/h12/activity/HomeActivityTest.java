/*
 * Drives the home screen under Robolectric and checks what it stores, schedules and opens. Each
 * test starts the screen through launch, which runs its setup and then drains the main looper so
 * that posted work has run before any assertion. Started screens are read back one at a time from
 * the shadow activity, so every assertOpened consumes one intent, and a following null check
 * proves nothing else was opened. Update tests swap a FakeAppUpdateManager into the screen by
 * reflection, feed its AppUpdateInfo to the screen's onSuccess, then poll with waitFor for the
 * dialog or snackbar the screen posts asynchronously.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galvizo.discovery.aries.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.feedback.AppFeedbackHelper;
import preferences.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        // initializeApp refuses a second default app, so the instances left by an earlier test are
        // cleared first and each test gets a fresh default FirebaseApp.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static HomeActivity launch(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // setup() runs create, start, resume and visible; this idle then runs whatever the screen
        // posted to the main looper during those steps, such as its scheduling and preference
        // writes.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static void assertOpened(Activity from, Class<?> screen, String type) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls walk the
        // started screens in order, and a call with nothing left yields null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // A null type asserts that no extra_type was put, as for the settings and remove-ads
        // screens.
        assertEquals(type, next.getStringExtra("extra_type"));
    }

    /**
     * Polls up to rounds times, idling the main looper and sleeping 20 ms between checks, and
     * returns the last result: 50 rounds allow about one second, and 10 rounds about 200 ms for
     * cases expected to stay false.
     */
    private static boolean waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static Field field(String name) throws Exception {
        Field field = HomeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static FakeAppUpdateManager fakeUpdates(HomeActivity home) throws Exception {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(home);
        // The screen's private appUpdateManager is replaced so its later calls, such as starting
        // the update flow or completing an update, reach the fake.
        field("appUpdateManager").set(home, fake);
        // Registering the screen as listener is what lets downloadStarts and downloadCompletes
        // reach it as install-state changes.
        fake.registerListener(home);
        return fake;
    }

    // The alarm manager of the locale context that the screen schedules through.
    private static ShadowAlarmManager alarmsOf(HomeActivity home) throws Exception {
        return shadowOf(((Context) field("appContext").get(home)).getSystemService(AlarmManager.class));
    }

    private static CharSequence snackbarText(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText();
    }

    @Test
    public void firstLaunchTakesDeviceLanguageSchedulesReminderAndCountsLaunch() throws Exception {
        // Both the default locale and the resource qualifiers are set, so the device language the
        // screen reads is French whichever it uses.
        Locale.setDefault(Locale.FRANCE);
        RuntimeEnvironment.setQualifiers("fr-rFR");
        HomeActivity home = launch(null);
        assertEquals("fr", prefs().getString("settings_langage", null));
        assertEquals(1, prefs().getInt("SETTINGS_APP_LAUNCH_NUMBER", 0));
        ShadowAlarmManager alarms = alarmsOf(home);
        // Exactly one alarm, the daily reminder, is expected at 09:00 local time, repeating every
        // INTERVAL_DAY.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Later launches keep the stored language and schedule nothing more.
        Locale.setDefault(Locale.GERMANY);
        RuntimeEnvironment.setQualifiers("de-rDE");
        HomeActivity second = launch(null);
        assertEquals("fr", prefs().getString("settings_langage", null));
        assertEquals(2, prefs().getInt("SETTINGS_APP_LAUNCH_NUMBER", 0));
        assertEquals(0, alarmsOf(second).getScheduledAlarms().size());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        HomeActivity home = launch(null);
        // These are parallel arrays: each period button must open the horoscope template with the
        // type at the same index.
        int[] periods = {R.id.buttonHomeToday, R.id.buttonHomeWeek, R.id.buttonHomeMonth};
        String[] types = {"type_today", "type_week", "type_month"};
        for (int i = 0; i < periods.length; i++) {
            home.findViewById(periods[i]).performClick();
            assertOpened(home, Horoscope12TemplateActivity.class, types[i]);
        }
        home.findViewById(R.id.buttonSettings).performClick();
        assertOpened(home, SettingsActivity.class, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonRemoveAds).getVisibility());
        home.findViewById(R.id.buttonRemoveAds).performClick();
        assertOpened(home, RemoveAdsActivity.class, null);
        // Remote Config defaults are stored by the first launch: compatibility shows from the second.
        assertEquals(View.GONE, home.findViewById(R.id.buttonSignCompatibility).getVisibility());

        // With ads no longer allowed, and this being the second launch, the next screen hides
        // remove-ads and shows compatibility.
        AppFeedbackHelper.setAdsAllowed(home, false);
        HomeActivity second = launch(null);
        assertEquals(View.GONE, second.findViewById(R.id.buttonRemoveAds).getVisibility());
        View compatibility = second.findViewById(R.id.buttonSignCompatibility);
        assertEquals(View.VISIBLE, compatibility.getVisibility());
        compatibility.performClick();
        assertOpened(second, SignCompatibilityChoiceActivity.class, null);
    }

    @Test
    public void weekAndMonthFollowLanguage() {
        // Each row maps a stored language to the period buttons it shows, with W for week and M
        // for month: es and de show only month, while pt and hi show neither.
        String[][] table = {{"en", "WM"}, {"fr", "WM"}, {"es", "M"}, {"de", "M"}, {"pt", ""}, {"hi", ""}};
        for (String[] row : table) {
            AppFeedbackHelper.setLanguage(RuntimeEnvironment.getApplication(), row[0]);
            // Marking the first launch as done keeps the screen from replacing the stored language
            // with the device language, as the first launch does in the test above.
            AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFirstLaunch(false);
            HomeActivity home = launch(null);
            assertEquals(row[0], row[1].contains("W"), home.findViewById(R.id.buttonHomeWeek).getVisibility() == View.VISIBLE);
            assertEquals(row[0], row[1].contains("M"), home.findViewById(R.id.buttonHomeMonth).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        Class<?> horoscope = Horoscope12TemplateActivity.class;
        // Each path is tried both as a deeplink extra and as the path of a VIEW link, and
        // /elsewhere expects no screen at all.
        Object[][] table = {
                {"/daily/today", horoscope, "type_today"}, {"/daily/yesterday", horoscope, "type_yesterday"},
                {"/daily/tomorrow", horoscope, "type_tomorrow"}, {"/weekly", horoscope, "type_week"},
                {"/monthly", horoscope, "type_month"},
                {"/decans", MoreOnDecansTemplateActivity.class, "type_today"},
                {"/premiumIAP", RemoveAdsActivity.class, null},
                {"/facts", FactsActivity.class, null},
                {"/elsewhere", null, null}};
        for (Object[] row : table) {
            String path = (String) row[0];
            Intent byExtra = new Intent().putExtra("deeplink", path);
            // The appended query string shows that the screen matches on the path alone.
            Intent byLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link" + path + "?src=mail"));
            for (Intent intent : new Intent[]{byExtra, byLink}) {
                HomeActivity home = launch(intent);
                if (row[1] != null) {
                    assertOpened(home, (Class<?>) row[1], (String) row[2]);
                }
                // Whether or not a screen was expected, no further screen may have been started,
                // so each link opens at most one.
                assertNull(path, shadowOf(home).getNextStartedActivity());
            }
        }
    }

    @Test
    public void availableUpdateIsOfferedOnlyPastTheRetryGap() throws Exception {
        HomeActivity home = launch(null);
        // These are whole days since the epoch, the unit the stored last-cancelled day is compared
        // in.
        long today = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
        AppPreferences preferences = AppPreferences.getInstance(home);
        // With today at day 20000, a cancel on day 19996 (four days ago) is offered again, while
        // one on 19997 (three days ago) or on 20000 is not; 0 lies far in the past.
        long[] lastCancelled = {0, today - 4, today - 3, today};
        boolean[] offered = {true, true, false, false};
        for (int i = 0; i < lastCancelled.length; i++) {
            preferences.setLastCancelledUpdateDay(lastCancelled[i]);
            // A fresh fake per round means a dialog left visible by the previous round cannot
            // satisfy this one.
            FakeAppUpdateManager fake = fakeUpdates(home);
            fake.setUpdateAvailable(2);
            home.onSuccess(fake.getAppUpdateInfo().getResult());
            assertEquals("cancelled on day " + lastCancelled[i], offered[i], waitFor(fake::isConfirmationDialogVisible, offered[i] ? 50 : 10));
        }

        // Cancelling the flow records today, which waits as above.
        preferences.setLastCancelledUpdateDay(0);
        // A cancelled result for request code 2984 is what the screen records as the user
        // declining the update.
        home.onActivityResult(2984, Activity.RESULT_CANCELED, null);
        // load rereads the stored values into the shared AppPreferences instance before
        // lastCancelledUpdateDay is checked.
        preferences.load(home);
        assertEquals(today, preferences.lastCancelledUpdateDay);
    }

    @Test
    public void downloadedUpdateShowsSnackbarWhoseRestartCompletesIt() throws Exception {
        HomeActivity home = launch(null);
        FakeAppUpdateManager fake = fakeUpdates(home);
        fake.setUpdateAvailable(2);
        home.onSuccess(fake.getAppUpdateInfo().getResult());
        assertTrue(waitFor(fake::isConfirmationDialogVisible, 50));
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        shadowOf(Looper.getMainLooper()).idle();
        // A download that has only started shows no snackbar yet.
        assertNull(snackbarText(home));
        fake.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.update_downloaded), snackbarText(home));
        // The info is taken while the fake reports the update as downloaded, so it can be replayed
        // into a fresh screen below.
        AppUpdateInfo ready = fake.getAppUpdateInfo().getResult();
        // The snackbar's action is the restart: clicking it must ask the manager to complete the
        // update, which brings up the fake's install splash.
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(fake.isInstallSplashScreenVisible());

        // An update already downloaded when the app starts shows the same snackbar.
        HomeActivity next = launch(null);
        assertNull(snackbarText(next));
        next.onSuccess(ready);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.update_downloaded), snackbarText(next));
    }
}
