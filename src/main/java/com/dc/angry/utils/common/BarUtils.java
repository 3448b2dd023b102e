/*
 * Shows or hides an activity's navigation bar through blankj utilcode.
 */
package com.dc.angry.utils.common;

import android.app.Activity;

/**
 * The system bars of an activity.
 */
public class BarUtils {

    public static void setNavBarVisibility(Activity activity, boolean isVisible) {
        // A null activity is ignored rather than passed on.
        if (activity != null) {
            com.blankj.utilcode.util.BarUtils.setNavBarVisibility(activity, isVisible);
        }
    }
}
