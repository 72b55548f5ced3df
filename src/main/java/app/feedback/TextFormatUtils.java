/*
 * Two static helpers upper-case letters without otherwise changing the text. Null and empty input
 * come back as given.
 */
package app.feedback;

/**
 * Capitalisation of the date labels shown above the horoscopes.
 */
public final class TextFormatUtils {

    private TextFormatUtils() {
    }

    /**
     * Upper-cases the first character, e.g. "lundi 5 mars" gives "Lundi 5 mars".
     */
    public static String capitalizeFirst(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Character.toUpperCase works on one char with no locale. The rest is kept exactly.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Upper-cases the first character of every word, e.g. "lun. 5 mars" gives "Lun. 5 Mars".
     */
    public static String capitalizeWords(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            // Only whitespace starts a word, not punctuation, so "lun.5 mars" gives "Lun.5 Mars".
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }
}
