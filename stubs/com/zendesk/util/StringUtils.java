/*
 * Stand-in for Zendesk's StringUtils (not served).
 */
package com.zendesk.util;

public class StringUtils {

    /**
     * True when the text is neither null nor empty.
     */
    public static boolean hasLength(String text) {
        return text != null && text.length() > 0;
    }
}
