/*
 * Tells whether a byte array is null or has no bytes.
 */
package com.dc.angry.utils.common;

/**
 * Empty checks.
 */
public final class EmptyUtil {
    private EmptyUtil() {
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
}
