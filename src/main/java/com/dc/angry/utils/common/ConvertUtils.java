/*
 * Reads text as an int, giving 0 for anything unreadable.
 */
package com.dc.angry.utils.common;

/**
 * Conversions of text values.
 */
public class ConvertUtils {

    /**
     * The int the text holds, or 0 where it holds none.
     */
    public static int s2i(String value) {
        if (value == null) return 0;
        try {
            // Spaces around the number are dropped, and text beyond the int range also falls to 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
