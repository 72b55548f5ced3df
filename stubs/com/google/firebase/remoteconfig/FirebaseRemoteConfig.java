// Stand-in for Firebase Remote Config. There is no config server here: the active values are the
// in-app defaults that setDefaultsAsync reads from the XML resource (<defaultsMap><entry><key/>
// <value/></entry>...), kept in the app's preferences so that the next launch starts with them, as the
// SDK keeps them on disk. fetch succeeds with nothing new, so activate answers false.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final List<String> TRUE_VALUES = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private volatile Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
        activeValues = new HashMap<>((Map<String, String>) stored().getAll());
    }

    /** One instance per app, like the SDK's per-FirebaseApp component. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    private SharedPreferences stored() {
        return context.getSharedPreferences("frc_defaults", Context.MODE_PRIVATE);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Nothing here reads the settings, while the SDK uses the minimum fetch interval to
        // throttle fetch.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults XML", e);
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        // Defaults become the active values outright; in the SDK they are only the fallback for
        // keys that no activated fetch has set.
        activeValues = defaults;
        SharedPreferences.Editor editor = stored().edit().clear();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        return Tasks.forResult(null);
    }

    /** Succeeds: there is no server to ask, so nothing new is fetched. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // The interval is ignored; the SDK serves cached values when the last fetch is newer than
        // it.
        return Tasks.forResult(null);
    }

    /** false: no fetched values newer than the active ones. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public Task<Boolean> fetchAndActivate() {
        // Always false here; the SDK fetches first and answers true when it activated new values.
        return activate();
    }

    public String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }

    /** true for 1/true/t/yes/y/on (any case); false otherwise or when the key is unknown. */
    public boolean getBoolean(String key) {
        return TRUE_VALUES.contains(getString(key).trim().toLowerCase(Locale.ROOT));
    }

    /** The value as a long, or 0 when the key is unknown or not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
