/*
 * Checks that BootReceiver reschedules the daily ReminderReceiver alarm from the time saved under
 * selected_hour after boot, and that it ignores other broadcasts. bootWithSavedTime stores a time,
 * broadcasts ACTION_BOOT_COMPLETED and idles the main looper. It then returns the next alarm's
 * local trigger time as a 24-hour HH:mm string.
 */
package com.galvizo.discovery.h12.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        FirebaseApp.clearInstancesForTest();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private String bootWithSavedTime(String saved) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_hour", saved).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextScheduledAlarm removes the alarm it returns, so each call sees only the alarm set
        // by its own boot.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    @Test
    public void bootReschedulesTheSavedReminder() {
        // 07:30 PM in 12-hour form comes back as 19:30, while 09:00 and 12:30 without a suffix are
        // kept as 24-hour times.
        assertEquals("19:30", bootWithSavedTime("07:30 PM"));
        assertEquals("09:00", bootWithSavedTime("09:00"));
        assertEquals("12:30", bootWithSavedTime("12:30"));

        // Called directly with ACTION_MY_PACKAGE_REPLACED, the receiver schedules nothing; earlier
        // alarms were already taken off, so null shows this.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
