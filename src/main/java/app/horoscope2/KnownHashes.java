/*
 * Holds five fixed hexadecimal string constants in a public list; Arrays.asList makes it
 * fixed-size, so add or remove throws UnsupportedOperationException.
 */
package app.horoscope2;

import java.util.Arrays;
import java.util.List;

public abstract class KnownHashes {
    public static final List<String> hashes = Arrays.asList(
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "EEF45261084A0D1E869649EF5E667E66",
            "CAD97BA5D36FC8A7F85D4A76616791CD",
            "E5BA2F09D4EEA4BBE4CF89D605781C2F",
            "BF31AC5254077D277F48CDB0834754B4"
    );
}
