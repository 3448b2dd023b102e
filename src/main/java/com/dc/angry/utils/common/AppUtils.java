/*
 * Forwards the questions of whether the app is a debug build and whether it is in the foreground
 * to blankj utilcode's AppUtils.
 */
package com.dc.angry.utils.common;

/**
 * The app's state.
 */
public class AppUtils {

    public static boolean isAppDebug() {
        return com.blankj.utilcode.util.AppUtils.isAppDebug();
    }

    public static boolean isAppForeground() {
        return com.blankj.utilcode.util.AppUtils.isAppForeground();
    }
}
