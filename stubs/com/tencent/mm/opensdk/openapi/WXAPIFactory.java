// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): makes the IWXAPI; WeChat counts as not
// installed until a test calls setWXAppInstalled(true).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    private static volatile boolean sInstalled = false;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored in this stub, while the real SDK uses it to decide whether to
        // verify the WeChat app's signature.
        return new WXApiImpl(context, appId);
    }

    /** For tests: whether the WeChat app is on the device. */
    public static void setWXAppInstalled(boolean installed) {
        sInstalled = installed;
    }

    static boolean isInstalled() {
        return sInstalled;
    }
}
