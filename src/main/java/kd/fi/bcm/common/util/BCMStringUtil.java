package kd.fi.bcm.common.util;

import java.io.Serializable;

/** String helpers for report cell text. */
public class BCMStringUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Trims blanks from both ends, including those String.trim() keeps: the full-width space
     * (U+3000), the no-break space (U+00A0) and other Unicode whitespace. Null gives "".
     */
    public static String trim(String text) {
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && isBlank(text.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isBlank(char c) {
        return c <= ' ' || c == '\u00A0' || c == '\u3000' || Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
