/*
 * Runs a call so that a failure on a null gives null, and renders an error as one line of text.
 */
package com.dc.angry.utils.common;

import com.dc.angry.base.arch.func.Func0;

/**
 * Exception helpers.
 */
public class ExHandleUtils {

    /**
     * The call's result, or null where it fails on a null (for example no dispatcher yet).
     */
    public static <T> T xNullCall(Func0<T> call) {
        try {
            return call.call();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * A one-line description of an error: its class and message.
     */
    public static String exMsg(Throwable e) {
        if (e == null) {
            // A null error gives the text "null".
            return "null";
        }
        return e.getClass().getName() + ": " + e.getMessage();
    }
}
