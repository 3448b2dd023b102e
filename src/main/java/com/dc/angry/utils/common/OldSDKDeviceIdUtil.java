/*
 * Picks a device identifier by trying sources in a fixed order, IMEI, Android ID, then the MAC of
 * eth1 or wlan0, and finally a random UUID, and returns it paired with a label naming the source.
 * Each getter catches its own errors and returns an empty or null value so the chain moves on to
 * the next source. When every source comes back empty, the type stays null.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dc.angry.base.arch.tuple.Tuple2;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

public class OldSDKDeviceIdUtil {

    private static final String TAG = OldSDKDeviceIdUtil.class.getSimpleName();

    /**
     * The returned tuple holds the id first and the label ("imei", "android_id", "macAddress" or
     * "uuid") second.
     */
    public static Tuple2<String, String> getDeviceIdWithType(Context context) {
        String type = null;
        String deviceId = getIMEI(context);
        if (!TextUtils.isEmpty(deviceId)) {
            type = "imei";
        } else {
            deviceId = getAndroidId(context);
            if (!TextUtils.isEmpty(deviceId)) {
                type = "android_id";
            } else {
                deviceId = getMac();
                if (!TextUtils.isEmpty(deviceId)) {
                    type = "macAddress";
                } else {
                    try {
                        // A random UUID differs on every call; with dashes removed it is 32 hex
                        // characters.
                        deviceId = UUID.randomUUID().toString().replace("-", "");
                    } catch (Exception e) {
                        Log.e(TAG, "getDeviceId randomUUID failed. ");
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(deviceId)) {
                        type = "uuid";
                    }
                }
            }
        }
        return new Tuple2<>(deviceId, type);
    }

    private static String getIMEI(Context context) {
        String IMEI = "";
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // API 26 and above call getImei directly, API 21 to 25 reach it through reflection, and
        // older versions only try getDeviceId below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                IMEI = tm.getImei();
            } catch (Exception e) {
                Log.e(TAG, "getIMEI failed: ", e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method method = TelephonyManager.class.getDeclaredMethod("getImei");
                method.setAccessible(true);
                IMEI = (String) method.invoke(tm);
            } catch (Exception e) {
                Log.e(TAG, "getIMEI failed: ", e);
            }
        }

        // An empty or all-zero IMEI falls back to getDeviceId; e.g. "000000000000000" becomes ""
        // after removing zeros. The fallback may return null, which the caller's isEmpty check
        // also treats as empty.
        if (TextUtils.isEmpty(IMEI) || IMEI.replaceAll("0", "").trim().length() == 0) {
            try {
                IMEI = tm.getDeviceId();
            } catch (Exception e) {
                Log.e(TAG, "getIMEI failed: ", e);
            }
        }
        return IMEI;
    }

    private static String getAndroidId(Context context) {
        String aid = "";
        try {
            aid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "getDeviceId getAndroidId failed. ");
            e.printStackTrace();
        }
        return aid;
    }

    public static String getMac() {
        String mac = "";
        try {
            StringBuilder sb = new StringBuilder();
            // eth1 is preferred over wlan0. A missing interface is thrown as NullPointerException
            // so it shares the catch below, and a null hardware address fails in the loop and
            // lands there too.
            NetworkInterface ni = NetworkInterface.getByName("eth1");
            if (ni == null) {
                ni = NetworkInterface.getByName("wlan0");
            }
            if (ni == null) {
                throw new NullPointerException("networkInterface == null");
            }
            byte[] macs = ni.getHardwareAddress();
            for (byte b : macs) {
                // Each byte becomes two uppercase hex digits plus a colon; the trailing colon is
                // then removed, e.g. bytes 0x0A, 0x1B give "0A:1B".
                sb.append(String.format("%02X:", b));
            }
            // Guards against an empty address array, which leaves nothing to trim.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            mac = sb.toString();
        } catch (SocketException | NullPointerException e) {
            Log.e(TAG, "getDeviceId getMac failed. ");
            e.printStackTrace();
        }
        return mac;
    }

}
