/*
 * Checks runtime permissions against the app held by Utils.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permissions.
 */
public class PermissionUtils {

    /**
     * True when the app holds every one of the permissions.
     */
    public static boolean isGranted(String... permissions) {
        // Utils.init must have run first.
        Context context = Utils.getApp();
        // Giving no permissions returns true, and the loop stops at the first permission that is
        // missing.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
