/*
 * A process-wide singleton holds the current values as public fields. getInstance creates it and
 * loads everything once, and load refreshes every field from the default SharedPreferences. Each
 * setter stores its key and then updates its field. Fields go stale when other code writes the
 * same keys, so readers that need the stored value call load first, or prepareShareText for the
 * share text. With nothing stored, counters and timestamps start at 0 and flags at false.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvizo.discovery.aries.R;

/**
 * One store over the app's default SharedPreferences. Each field mirrors one stored value;
 * load(Context) re-reads them all and every setter writes through with commit() before updating
 * its field, so a value is stored as soon as the setter returns.
 */
public class AppPreferences {

    // Keys shared with code that writes the default preferences directly
    private static final String KEY_LANGUAGE = "settings_langage";
    /**
     * This key holds the whole formatted time, e.g. "09:00 AM", and load reads it with getString,
     * so every writer must store a String here.
     */
    private static final String KEY_TIME = "selected_hour";

    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAST_CANCELLED_UPDATE_DAY = "last_cancelled_update_day";
    private static final String KEY_SHARE_TEXT = "share_text";
    private static final String KEY_PERMISSION_ASKED = "permission_workflow_asked";
    private static final String KEY_LAST_INTERSTITIAL_TIME = "last_interstitial_time";
    private static final String KEY_INTERSTITIAL_COUNT = "interstitial_count";
    private static final String KEY_DISPLAY_COUNT = "display_count";
    private static final String KEY_DEFAULT_REMINDER_PENDING = "default_reminder_pending";
    private static final String KEY_FACT_COUNT = "fact_count";
    private static final String KEY_RESET_TIME = "facts_reset_time";
    private static final String KEY_NEXT_ALLOWED_TIME = "facts_next_allowed_time";
    private static final String KEY_FACTS_SINCE_INTERSTITIAL = "facts_since_interstitial";

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_TIME = "09:00 AM";

    /**
     * Set once by getInstance and never cleared, so it lives as long as the process.
     */
    private static AppPreferences instance;

    /**
     * Rebound by getInstance, load and prepareShareText. The constructor's load binds it before
     * any setter can run.
     */
    private SharedPreferences preferences;

    /** Language code of the app, as set in the settings screen. */
    public String language = DEFAULT_LANGUAGE;
    /**
     * Defaults to true when the key is absent, so a fresh install reads as a first launch.
     */
    public boolean firstLaunch = true;
    /** Reminder time as displayed and saved, e.g. "09:00 AM". */
    public String time = DEFAULT_TIME;
    /** Day number (epoch days) of the last cancelled in-app update. */
    public long lastCancelledUpdateDay;
    /** Text of the current screen offered by the share menu. */
    public String shareText = "";
    /** True once the notification permission has been asked. */
    public boolean permissionAsked;
    /** Epoch seconds of the last interstitial shown. */
    public long lastInterstitialTime;
    public int interstitialCount;
    /** Horoscope displays since the last interstitial. */
    public int displayCount;
    /** The default reminder waits for the permission granted in the system settings. */
    public boolean defaultReminderPending;
    /** Fact presses counted toward the waiting delay. */
    public int factCount;
    /** Epoch seconds when the fact count resets, 0 when no reset is pending. */
    public long resetTime;
    /** Epoch seconds when the next fact is allowed, 0 when no wait is scheduled. */
    public long nextAllowedTime;
    public int factsSinceInterstitial;
    /** Name of the app's sign. */
    public String signName = "";

    private AppPreferences(Context context) {
        load(context);
    }

    /**
     * Later calls only rebind preferences and do not re-read fields. synchronized keeps two
     * threads from creating two instances, but field reads and writes are not guarded.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        } else {
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    /**
     * Re-reads every field from storage.
     */
    public void load(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The typed getters throw ClassCastException when a key holds another type, so code
        // writing these keys elsewhere must keep the same types.
        language = preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
        firstLaunch = preferences.getBoolean(KEY_FIRST_LAUNCH, true);
        time = preferences.getString(KEY_TIME, DEFAULT_TIME);
        lastCancelledUpdateDay = preferences.getLong(KEY_LAST_CANCELLED_UPDATE_DAY, 0);
        shareText = preferences.getString(KEY_SHARE_TEXT, "");
        permissionAsked = preferences.getBoolean(KEY_PERMISSION_ASKED, false);
        lastInterstitialTime = preferences.getLong(KEY_LAST_INTERSTITIAL_TIME, 0);
        interstitialCount = preferences.getInt(KEY_INTERSTITIAL_COUNT, 0);
        displayCount = preferences.getInt(KEY_DISPLAY_COUNT, 0);
        defaultReminderPending = preferences.getBoolean(KEY_DEFAULT_REMINDER_PENDING, false);
        factCount = preferences.getInt(KEY_FACT_COUNT, 0);
        resetTime = preferences.getLong(KEY_RESET_TIME, 0);
        nextAllowedTime = preferences.getLong(KEY_NEXT_ALLOWED_TIME, 0);
        factsSinceInterstitial = preferences.getInt(KEY_FACTS_SINCE_INTERSTITIAL, 0);
        // Read from resources, not storage, so it follows the given context's resources and has no
        // setter.
        signName = context.getResources().getString(R.string.sign_name);
    }

    /**
     * Reads back the share text the current screen stored last.
     */
    public void prepareShareText(Context context) {
        // Only shareText is refreshed; every other field keeps its value.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shareText = preferences.getString(KEY_SHARE_TEXT, "");
    }

    public void setFirstLaunch(boolean value) {
        // commit writes to disk synchronously on the calling thread. The field changes even if
        // commit returns false.
        preferences.edit().putBoolean(KEY_FIRST_LAUNCH, value).commit();
        firstLaunch = value;
    }

    public void setDefaultReminderTime(String value) {
        preferences.edit().putString(KEY_TIME, value).commit();
        time = value;
    }

    public void setLastCancelledUpdateDay(long value) {
        // Whole days since the Unix epoch, e.g. System.currentTimeMillis() / 86400000.
        preferences.edit().putLong(KEY_LAST_CANCELLED_UPDATE_DAY, value).commit();
        lastCancelledUpdateDay = value;
    }

    public void setShareText(String value) {
        preferences.edit().putString(KEY_SHARE_TEXT, value).commit();
        shareText = value;
    }

    public void setPermissionWorkflowAsked(boolean value) {
        preferences.edit().putBoolean(KEY_PERMISSION_ASKED, value).commit();
        permissionAsked = value;
    }

    public void setLastInterstitialTime(long value) {
        // The value is in seconds, so divide System.currentTimeMillis() by 1000 before passing it.
        preferences.edit().putLong(KEY_LAST_INTERSTITIAL_TIME, value).commit();
        lastInterstitialTime = value;
    }

    public void setInterstitialCount(int value) {
        preferences.edit().putInt(KEY_INTERSTITIAL_COUNT, value).commit();
        interstitialCount = value;
    }

    public void setDisplayCount(int value) {
        preferences.edit().putInt(KEY_DISPLAY_COUNT, value).commit();
        displayCount = value;
    }

    public void setDefaultReminderPending(boolean value) {
        preferences.edit().putBoolean(KEY_DEFAULT_REMINDER_PENDING, value).commit();
        defaultReminderPending = value;
    }

    public void setFactCount(int value) {
        preferences.edit().putInt(KEY_FACT_COUNT, value).commit();
        factCount = value;
    }

    public void setResetTime(long value) {
        // Pass 0 to mark that no reset is pending; load returns the same 0 when nothing is stored.
        preferences.edit().putLong(KEY_RESET_TIME, value).commit();
        resetTime = value;
    }

    public void setNextAllowedTime(long value) {
        // Here too, 0 means that no wait is scheduled.
        preferences.edit().putLong(KEY_NEXT_ALLOWED_TIME, value).commit();
        nextAllowedTime = value;
    }

    public void setFactsSinceInterstitial(int value) {
        // Each setter makes its own commit, so several setters in a row mean several synchronous
        // disk writes.
        preferences.edit().putInt(KEY_FACTS_SINCE_INTERSTITIAL, value).commit();
        factsSinceInterstitial = value;
    }
}
