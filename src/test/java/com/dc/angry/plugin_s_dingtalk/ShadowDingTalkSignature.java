/*
 * Robolectric shadow of the DingTalk share SDK's SignatureCheck.getMD5Signature. For DingTalk's
 * package it gives a fixed MD5 string when the package manager knows the package and an empty
 * string when it does not. Every other package goes on to the SDK's own method through
 * Shadow.directlyOn.
 */
package com.dc.angry.plugin_s_dingtalk;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.Implements;

/**
 * The genuine DingTalk app on the test device: its signing certificate's MD5 is the one DingTalk's share
 * SDK expects. Robolectric's package manager can't hold DingTalk's real certificate, so this answers
 * for the installed package what the SDK would compute from it.
 */
@Implements(className = "com.android.dingtalk.share.ddsharemodule.plugin.SignatureCheck", isInAndroidSdk = false)
public class ShadowDingTalkSignature {

    static final String DINGTALK = "com.alibaba.android.rimet";

    @Implementation
    public static String getMD5Signature(Context context, String packageName) throws Exception {
        if (DINGTALK.equals(packageName)) {
            try {
                // This call only probes installation, and its NameNotFoundException is what
                // selects the empty answer. The fixed value therefore comes only while a test has
                // the package installed.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return "d2cef93010963d9273440efe6a05dd8d";
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
        return Shadow.directlyOn(Class.forName("com.android.dingtalk.share.ddsharemodule.plugin.SignatureCheck"),
                "getMD5Signature", ClassParameter.from(Context.class, context), ClassParameter.from(String.class, packageName));
    }
}
