/*
 * Writes SDK log lines to Logcat under the "Angry" tag, formatting a message with String.format
 * only when arguments are given.
 */
package com.dc.angry.utils.log;

import android.util.Log;

import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.tuple.Tuple2;

/**
 * The SDK's debug log to Android's log; the message is a format with its arguments.
 */
public class Agl {
    private static final String TAG = "Angry";

    public static boolean isDebugMode() {
        // False unless the tag's level was lowered to DEBUG on the device; none of the logging
        // calls here check it.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    /**
     * The message is made only when it is logged.
     */
    public static void d(Func0<? extends Tuple2<String, ? extends Object[]>> message) {
        // The supplier is called on every call and gives the format with its arguments.
        Tuple2<String, ? extends Object[]> tuple = message.call();
        Log.d(TAG, format(tuple.getItem1(), tuple.getItem2()));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /** The long-link (gateway connection) log. */
    public static void lm(String format, Object... args) {
        // Uses the tag "Angry-link" at debug level.
        Log.d(TAG + "-link", format(format, args));
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            // Without arguments the text is logged as it is, so a stray "%" cannot break it; a
            // null logs "null".
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A format that doesn't fit its arguments is logged raw instead of throwing.
            return format;
        }
    }
}
