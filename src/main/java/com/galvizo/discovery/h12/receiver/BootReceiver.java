/*
 * Reschedules the user's daily alarm after the device boots. It loads the saved time from
 * AppPreferences and normalizes it into either a 24-hour or a 12-hour pattern. It then parses that
 * text into a Date, pulls out the 0–23 hour and the minute, and passes them to AlarmScheduler.
 * Each of the two stages has its own handler. A failure in either is reported to Crashlytics with
 * the values involved, and no alarm is scheduled.
 */
package com.galvizo.discovery.h12.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.feedback.AlarmScheduler;
import preferences.AppPreferences;

public class BootReceiver extends BroadcastReceiver
{

    private AppPreferences settings;

    private String timeFormat;
    private int hour, minute;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only the boot-completed action does anything; any other broadcast reaching this receiver
        // is ignored.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            settings = AppPreferences.getInstance(context);
            // The preferences must be loaded before settings.time is read below.
            settings.load(context);

            // fixing hour's format
            Date myDate = null;
            String time = settings.time;
            // A saved time under 6 characters, e.g. "07:30" or "12:30", is a 24-hour time parsed
            // as "HH:mm".
            // Anything longer keeps its first five characters plus AM or PM, chosen by whether a
            // "p" appears anywhere, e.g. "07:30 p.m." becomes "07:30 PM".
            if (time.length() < 6) {
                timeFormat = "HH:mm";
            } else {
                timeFormat = "hh:mm a";
                if (!time.toLowerCase().contains("p")) {
                    time = time.substring(0, 5) + " AM";
                } else {
                    time = time.substring(0, 5) + " PM";
                }
            }

            String cleaned = time;
            try {
                // Replaces each run of two spaces with one before parsing; the raw and cleaned
                // strings are both kept for the crash report.
                cleaned = time.replaceAll("  ", " ");
                SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.ENGLISH);
                // If parsing fails, myDate stays null, so formatting it below throws and the
                // second handler records that instead of scheduling.
                myDate = format.parse(cleaned);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                // Both the pre-cleaning and cleaned time strings go into the report, so the
                // unparseable input can be seen.
                crashlytics.setCustomKey("hour_log", time);
                crashlytics.setCustomKey("hour_cleaned", cleaned);
                crashlytics.setCustomKey("exception_message", "" + e.getMessage());
                crashlytics.recordException(new Exception("Exception in BootReceiver - 1"));
            }

            // scheduling with the user's saved time
            try {

                // Pattern "H" yields the hour as 0–23, e.g. "07:30 p.m." → "07:30 PM" → 19, with
                // "mm" giving 30, so schedule(context, 19, 30).
                SimpleDateFormat sdf = new SimpleDateFormat("H");
                hour = Integer.parseInt(sdf.format(myDate));

                SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
                minute = Integer.parseInt(sdf2.format(myDate));

                AlarmScheduler.schedule(context, hour, minute);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("exception_message", "" + e.getMessage());
                crashlytics.recordException(new Exception("Exception in BootReceiver - 2"));
            }
        }
    }
}
