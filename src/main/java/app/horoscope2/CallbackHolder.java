/*
 * Keeps one process-wide permission delegate in a static field; each setCallback call replaces the
 * previous value.
 */
package app.horoscope2;

import androidx.core.app.ActivityCompat;

public class CallbackHolder {
    private static ActivityCompat.PermissionCompatDelegate callback;

    public static void setCallback(ActivityCompat.PermissionCompatDelegate cb) {
        callback = cb;
    }
}
