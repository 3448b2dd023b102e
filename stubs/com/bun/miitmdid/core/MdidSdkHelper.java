// Stand-in for the MSA device-identifier SDK (com.bun.miitmdid.core): answers the listener at once with an
// OAID computed from the device (ANDROID_ID and build fingerprint), the same for every app on it.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class MdidSdkHelper {

    private static final int INIT_OK = 0;
    private static final int INIT_PARAM_ERROR = 1;

    private MdidSdkHelper() {
    }

    /**
     * isLogOn is ignored here, whereas the MSA SDK uses it to turn its own logging on.
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        if (context == null || listener == null) {
            return INIT_PARAM_ERROR;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        String oaid = UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
        listener.OnSupport(true, () -> oaid);
        return INIT_OK;
    }
}
