package com.dc.angry.abstraction.compat;

import android.content.Context;

import com.dc.angry.api.service.internal.IPackageInnerService;

/**
 * Carries over what an older SDK of the same game left on the device. This program is the first
 * SDK of its app package, so there is nothing of an older one to carry over: each check finds no
 * older data and leaves the current values as they are.
 */
public class OldSDKCompatUtil {

    /** The older SDK's saved Longe login, moved into this SDK's user store. */
    public static void compatWsyLonge9JSONData(Context context) {
    }

    /** The app key and retail id the older SDK ran with, handed to the package service. */
    public static void checkIfShouldCompatRetailId(String retailId, IPackageInnerService packageInnerService) {
    }

    /** Whether this app key keeps the older SDK's way of making the device id. */
    public static void checkIfShouldCompatOldWayDeviceId(String appKey) {
    }
}
