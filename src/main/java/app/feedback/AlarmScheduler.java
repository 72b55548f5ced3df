/*
 * Schedules the daily reminder. schedule gets the first trigger time from buildCalendar, gives
 * AlarmManager a broadcast PendingIntent for ReminderReceiver, then enables BootReceiver.
 * AlarmManager replaces an alarm that has an equal PendingIntent, so calling schedule again moves
 * the alarm instead of adding a second one.
 */
package app.feedback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvizo.discovery.h12.receiver.BootReceiver;
import com.galvizo.discovery.h12.receiver.ReminderReceiver;

import java.util.Calendar;

/**
 * The daily reminder alarm. Its PendingIntent is the one SettingsActivity cancels: same Intent,
 * request code 0, FLAG_MUTABLE from API 31.
 */
public class AlarmScheduler {

    /**
     * Sets a daily repeating alarm at hour:minute, from today if that time is still ahead,
     * otherwise from tomorrow, and enables BootReceiver so the alarm is set again after a reboot.
     */
    public static void schedule(Context context, int hour, int minute) {
        Calendar calendar = buildCalendar(hour, minute);
        // The <= also moves a time equal to now to tomorrow. For 9:00, a call at 10:30 first fires
        // tomorrow at 9:00, and a call at 8:00 fires today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent alarmIntent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = null;
        // PendingIntents are matched by Intent and request code. Both must stay equal to the
        // cancelling side, or it won't find this alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP follows wall-clock time and wakes the device. From API 19, setRepeating is
        // inexact, so delivery can drift.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);

        // Enable Boot Receiver
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The enabled state persists. DONT_KILL_APP keeps the running process alive during the
        // change.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Today at hour:minute:00.000, local time.
     */
    public static Calendar buildCalendar(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
