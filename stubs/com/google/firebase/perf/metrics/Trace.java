// Stand-in for Firebase Performance Monitoring's Trace: measures start..stop with the system
// clock and logs the name, the duration and the attributes (tag "FirebasePerformance").
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startMillis < 0) {
            Log.w("FirebasePerformance", "Trace " + name + " stopped without being started");
            return;
        }
        Log.d("FirebasePerformance", "Trace " + name + ": " + (SystemClock.elapsedRealtime() - startMillis)
                + " ms " + attributes);
        // Resetting lets this trace start again, while the SDK refuses to restart a stopped trace.
        startMillis = -1;
    }

    public void putAttribute(String attribute, String value) {
        // There is no limit on count or names here; the SDK caps custom attributes per trace.
        attributes.put(attribute, value);
    }
}
