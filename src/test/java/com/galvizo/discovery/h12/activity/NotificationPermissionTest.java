/*
 * Walks the notification permission workflow of the horoscope screen, with POST_NOTIFICATIONS
 * denied at the start. Screens are opened through an ActivityController so a test can pause and
 * resume them, and dialogs are found by a view only they contain. Permission results are fed
 * straight into onRequestPermissionsResult. Once the permission is granted, the tests check the
 * default reminder: a daily alarm at 9:00 together with its matching preferences. Stored flags are
 * read back through AppPreferences after a reload.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Calendar;

import app.horoscope.HoroscopeItem;
import preferences.AppPreferences;

/** The notification permission workflow of the horoscope screens (API 33+). */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    private static final String[] PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        FirebaseApp.clearInstancesForTest();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The permission is denied up front so every screen starts without it and enters the
        // workflow.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static ActivityController<Horoscope12TemplateActivity> open(Intent intent) {
        if (intent == null) {
            // Without an intent, the screen opens for today with no sign extra.
            intent = new Intent(RuntimeEnvironment.getApplication(), Horoscope12TemplateActivity.class).putExtra("extra_type", "type_today");
        }
        ActivityController<Horoscope12TemplateActivity> controller = Robolectric.buildActivity(Horoscope12TemplateActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The showing dialog that holds the given view, or null. */
    private static Dialog dialogWith(int viewId) {
        Dialog found = null;
        // Every dialog ever shown is scanned, and the last one still showing with the view wins,
        // so closed dialogs are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                found = d;
            }
        }
        return found;
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click runs what the click posted, such as dismissing a dialog or
        // starting the permission request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppPreferences stored() {
        AppPreferences preferences = AppPreferences.getInstance(app);
        // load refreshes the shared instance from storage so that flags written by the screen are
        // seen.
        preferences.load(app);
        return preferences;
    }

    private void assertDefaultReminderSet() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The time is compared in minutes of the day: 9 * 60 = 540 means exactly 09:00.
        assertEquals(9 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(prefs.getBoolean("settings_reminders", false));
        // The stored hour text is the 12-hour form of the same time.
        assertEquals("9:00 AM", prefs.getString("selected_hour", null));
    }

    @Test
    public void incitationAfterTenSecondsAsksForThePermission() {
        Horoscope12TemplateActivity first = open(null).get();
        // Eleven seconds on the first screen bring no incitation dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(dialogWith(R.id.btn_later));
        first.findViewById(R.id.buttonDailyHoroTomorrow).performClick();

        // The screen opened by the tomorrow button shows the incitation right after setup.
        Horoscope12TemplateActivity second = open(shadowOf(first).getNextStartedActivity()).get();
        Dialog incitation = dialogWith(R.id.btn_later);
        click(incitation.findViewById(R.id.btn_enable));
        assertFalse(incitation.isShowing());
        assertEquals(PERMISSION[0], shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
        // 19358 is the request code the screen uses for this request, and the next test feeds
        // results back under the same code.
        assertEquals(19358, shadowOf(second).getLastRequestedPermission().requestCode);
        assertTrue(stored().permissionAsked);

        // Shown once per session: the next screen skips the workflow.
        second.findViewById(R.id.buttonDailyHoroYesterday).performClick();
        // The session flag travels to the next screen as an intent extra.
        assertTrue(shadowOf(second).getNextStartedActivity().getBooleanExtra("extra_skip_permission_workflow_for_session", false));
    }

    @Test
    public void refusalExplainsOnceThenAGrantSetsTheDefaultReminder() {
        Horoscope12TemplateActivity activity = open(null).get();
        // A first refusal shows the explanation dialog, whose allow button asks again with the
        // same code.
        activity.onRequestPermissionsResult(19358, PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog explanation = dialogWith(R.id.btn_allow);
        click(explanation.findViewById(R.id.btn_allow));
        assertFalse(explanation.isShowing());
        assertEquals(19358, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(19358, PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        // A second refusal shows no explanation and schedules nothing.
        assertNull(dialogWith(R.id.btn_allow));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        activity.onRequestPermissionsResult(19358, PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertDefaultReminderSet();
    }

    @Test
    public void enableCardRedirectsToSettingsAndSetsTheReminderOnReturn() {
        // The workflow is recorded as already asked before the screen opens.
        AppPreferences.getInstance(app).setPermissionWorkflowAsked(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi replaces the default network, because the horoscope screen refuses the default one
        // as too slow to build its list.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Today's daily key is filled in preferences, so the screen shows this card from the
        // cache.
        prefs.edit().putInt("SETTINGS_APP_LAUNCH_NUMBER", 3).putString("daily_en_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                "{\"categories\":[{\"order\":1,\"type\":\"love\",\"title\":\"Love\",\"text\":\"A good day\"}]}").commit();
        // At launch number 3, the list holds only the header, the card and the footer.
        assertEquals(3, open(null).get().getCardItems().size());

        prefs.edit().putInt("SETTINGS_APP_LAUNCH_NUMBER", 5).commit();
        ActivityController<Horoscope12TemplateActivity> controller = open(null);
        Horoscope12TemplateActivity activity = controller.get();
        // At launch number 5, an extra card with this code is inserted at position 1, ahead of the
        // horoscope card.
        assertEquals("CATCPN", ((HoroscopeItem) activity.getCardItems().get(1)).getCode());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(activity.getString(R.string.card_notification_title), ((TextView) card.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.share_generic).getVisibility());
        // the card's holder, recycled for the next item, shows that item's share button again
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().onBindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, card.findViewById(R.id.share_generic).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.btn_enable).getVisibility());
        // Rebinding position 1 restores the notification card before its enable button is clicked.
        list.getAdapter().onBindViewHolder(holder, 1);

        click(card.findViewById(R.id.btn_enable));
        // The settings dialog's button opens the app's own details page in the system settings.
        click(dialogWith(R.id.btn_settings).findViewById(R.id.btn_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // Back from the system settings with the permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing and resuming stands for the return from settings, and on resume the screen sees
        // the granted permission.
        controller.pause().resume();
        assertDefaultReminderSet();
        // The pending flag is cleared once the reminder is set.
        assertFalse(stored().defaultReminderPending);
    }
}
