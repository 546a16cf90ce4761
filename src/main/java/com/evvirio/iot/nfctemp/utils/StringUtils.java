/*
 * String checks that accept null: isEmpty treats null like an empty string, and normalize trims.
 */
package com.evvirio.iot.nfctemp.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        // Whitespace counts as content, so " " is not empty.
        return text == null || text.length() == 0;
    }

    /**
     * The text trimmed, "" for null, as a database lookup key.
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
