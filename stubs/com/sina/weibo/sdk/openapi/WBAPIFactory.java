// Stand-in for the Weibo SDK (com.sina.weibo.sdk.openapi): makes the IWBAPI; Weibo counts as not
// installed until a test calls setWBAppInstalled(true).
package com.sina.weibo.sdk.openapi;

import android.content.Context;

public final class WBAPIFactory {

    private static volatile boolean sInstalled = false;

    private WBAPIFactory() {
    }

    public static IWBAPI createWBAPI(Context context) {
        return new WBAPIImpl();
    }

    /** For tests: whether the Weibo app is on the device. */
    public static void setWBAppInstalled(boolean installed) {
        sInstalled = installed;
    }

    static boolean isInstalled() {
        return sInstalled;
    }
}
