// Stand-in for Firebase Crashlytics: nothing is sent anywhere; breadcrumbs, custom keys and
// non-fatal exceptions are written to the Android log (tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "Custom key " + key + " = " + value);
    }
}
