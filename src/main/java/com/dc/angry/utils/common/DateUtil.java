package com.dc.angry.utils.common;

/**
 * Dates and times.
 */
public class DateUtil {

    /**
     * Now, in seconds or in milliseconds.
     */
    public static long timestamp(boolean inSeconds) {
        long now = System.currentTimeMillis();
        return inSeconds ? now / 1000 : now;
    }
}
