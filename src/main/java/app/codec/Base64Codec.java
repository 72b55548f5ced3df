/*
 * Both methods share FLAGS, so a value decodes with the same alphabet it was encoded with.
 */
package app.codec;

import android.util.Base64;

/**
 * URL-safe Base64 on a single line, so an encoded value can travel in a URL or a preference.
 */
public final class Base64Codec {
    /**
     * URL_SAFE uses - and _ in place of + and /. The = padding is kept.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public static byte[] decode(String encoded) {
        return Base64.decode(encoded, FLAGS);
    }
}
