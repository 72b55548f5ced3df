package app.horoscope2;

import androidx.core.app.t_2;

public class CallbackHolder {
    /**
     * A single static slot shared process-wide; each setCallback call replaces the previous value.
     */
    private static t_2.e_2 callback;

    public static void setCallback(t_2.e_2 cb) {
        callback = cb;
    }
}
