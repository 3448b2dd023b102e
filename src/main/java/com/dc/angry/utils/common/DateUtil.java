/*
 * Formats and parses dates with SimpleDateFormat, making a new formatter on each call and using
 * Locale.US so that digits and names don't follow the device language.
 */
package com.dc.angry.utils.common;

import java.text.ParseException;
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
        // Integer division drops the milliseconds part.
        return inSeconds ? now / 1000 : now;
    }

    /** The date in the given pattern (SimpleDateFormat), in the device's time zone. */
    public static String date(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The time (epoch milliseconds) in the pattern, in the device's time zone.
     */
    public static String date(long millis, String pattern) {
        return date(new Date(millis), pattern);
    }

    /**
     * An RFC 3339 / ISO 8601 date-time with offset ("2024-05-01T12:00:00+0800", "...+08:00" or
     * "...Z"), or null where the text is none of these.
     */
    public static Date parseIso3339Date(String text) {
        if (text == null) {
            return null;
        }
        // SimpleDateFormat's Z letter reads offsets written like "+0800", so a trailing "Z"
        // becomes "+0000" and a "+08:00" loses its colon before parsing.
        String value = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // A dot means fractional seconds, which the SSS pattern reads; text without a dot uses the
        // shorter pattern.
        String pattern = value.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            // Text that fits neither pattern gives null instead of an error.
            return null;
        }
    }
}
