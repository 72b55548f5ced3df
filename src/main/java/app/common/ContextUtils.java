/*
 * A single static helper picks the longest-lived context on hand. The class cannot be
 * instantiated.
 */
package app.common;

import android.content.Context;

public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * Returns the application context, so a holder does not keep an Activity alive, or the given
     * context when it has none.
     */
    public static Context resolve(Context context) {
        // A null context argument throws NullPointerException here.
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }
}
