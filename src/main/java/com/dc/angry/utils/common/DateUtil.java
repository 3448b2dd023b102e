package com.dc.angry.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times.
 */
public class DateUtil {

    /**
     * The date in the given pattern (SimpleDateFormat), in the device's time zone.
     */
    public static String date(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
