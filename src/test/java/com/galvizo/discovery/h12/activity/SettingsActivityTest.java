/*
 * Exercises the daily reminder in the settings screen: ticking the box, picking a time in the
 * TimePickerDialog, the repeating alarm that results, the notification it posts when fired, and
 * the flow when POST_NOTIFICATIONS is denied. Rows are clicked through the preference ListView,
 * dialogs are reached through ShadowDialog, and the ShadowAlarmManager kept in setUp is read after
 * each step. assertAlarmAt checks all of a correct schedule at once, including that BootReceiver
 * is enabled while a reminder exists.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvizo.discovery.aries.R;
import com.galvizo.discovery.h12.receiver.BootReceiver;
import com.galvizo.discovery.h12.receiver.ReminderReceiver;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import preferences.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    /**
     * The shadow of the application's AlarmManager, which also sees the alarms the activity sets,
     * so one instance serves the whole test.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        FirebaseApp.clearInstancesForTest();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Matches rows by key and passes each row's real view and id; it does not stop at the first
     * match, so every row with that key is clicked.
     */
    private static void clickPreference(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * updateTime only moves the picker; the positive button hands the time to the activity's
     * listener, and idling runs what that listener posts.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares minutes since midnight in the local zone (21:10 is 1270) rather than the full
     * instant, because the alarm may fall today or tomorrow; exactly one alarm must exist, so a
     * new time has to replace the old alarm.
     */
    private ShadowAlarmManager.ScheduledAlarm assertAlarmAt(int hour, int minute) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        return alarm;
    }

    private int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    @Test
    public void dailyReminderIsSetFiresAndOpensHome() {
        // With the permission granted up front, ticking the box goes straight to the time picker.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference reminders = (CheckBoxPreference) activity.findPreference("settings_reminders");
        Preference time = activity.findPreference("settings_reminders_time");
        // The default summary is zero-padded, 09:00 AM, while a picked time is shown unpadded,
        // 7:45 AM, and the same string is saved under selected_hour.
        assertEquals("09:00 AM", time.getSummary().toString());

        clickPreference(activity, "settings_reminders");
        assertTrue(reminders.isChecked());
        pickTime(7, 45);
        assertEquals("7:45 AM", time.getSummary().toString());
        assertEquals("7:45 AM", PreferenceManager.getDefaultSharedPreferences(app).getString("selected_hour", null));
        assertAlarmAt(7, 45);
        // Picking from the time row reschedules: assertAlarmAt still finds one alarm, now at
        // 21:10, whose summary shows as 9:10 PM.
        clickPreference(activity, "settings_reminders_time");
        pickTime(21, 10);
        assertEquals("9:10 PM", time.getSummary().toString());

        // Firing the alarm delivers its PendingIntent to ReminderReceiver; once idled, the first
        // posted notification is inspected.
        alarms.fireAlarm(assertAlarmAt(21, 10));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        String title = posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The title must be one of push_daily_title_1 to push_daily_title_33, looked up by name
        // through getIdentifier; the assert message shows the title when none matches.
        int n = 1;
        while (n <= 33 && !title.equals(app.getString(app.getResources().getIdentifier("push_daily_title_" + n, "string", app.getPackageName())))) {
            n++;
        }
        assertTrue(title, n <= 33);
        assertEquals(app.getString(R.string.push_daily_content_1), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // Unticking cancels the alarm and disables BootReceiver; ticking again shows the picker
        // once more.
        clickPreference(activity, "settings_reminders");
        assertFalse(reminders.isChecked());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        clickPreference(activity, "settings_reminders");
        pickTime(21, 10);
        assertAlarmAt(21, 10);
    }

    @Test
    public void remindersWithoutPermissionAskThenExplainThenRedirect() {
        // With the permission denied, the first tick requests it with code 19358 and persists
        // permissionAsked in AppPreferences.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference reminders = (CheckBoxPreference) activity.findPreference("settings_reminders");
        clickPreference(activity, "settings_reminders");
        // Keeps the dialog opened by the tick so the test can later check that it closes too.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(19358, shadowOf(activity).getLastRequestedPermission().requestCode);
        AppPreferences.getInstance(app).load(app);
        assertTrue(AppPreferences.getInstance(app).permissionAsked);

        // The test delivers the denial itself with the same code; the box must end up unticked,
        // and refusing the next dialog through btn_no must also close the captured dialog.
        activity.onRequestPermissionsResult(19358, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(reminders.isChecked());
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        assertFalse(picker.isShowing());

        // Asked before: the box leads to the settings redirection; refusing it rolls back.
        clickPreference(activity, "settings_reminders");
        // The second tick shows two dialogs; size() - 2 takes the one shown just before the
        // latest.
        picker = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        assertFalse(reminders.isChecked());
        assertFalse(picker.isShowing());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
