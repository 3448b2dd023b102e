package com.dc.angry.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** The current year, e.g. "2024". */
    public static String year() {
        return year(System.currentTimeMillis());
    }

    /** The year of a time in milliseconds. */
    public static String year(long millis) {
        return new SimpleDateFormat("yyyy", Locale.US).format(new Date(millis));
    }

    /**
     * Now, in seconds or in milliseconds.
     */
    public static long timestamp(boolean inSeconds) {
        long now = System.currentTimeMillis();
        return inSeconds ? now / 1000 : now;
    }

    /** The date in the given pattern (SimpleDateFormat), in the device's time zone. */
    public static String date(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
