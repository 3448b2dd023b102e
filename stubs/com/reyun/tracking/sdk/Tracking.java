// Stand-in for Reyun TrackingIO (com.reyun.tracking.sdk): analytics. Keeps what it is told after init
// (getRecords) and gives a device id made once per install and kept in the app's preferences.
package com.reyun.tracking.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class Tracking {

    private static final String PREFS = "reyun_tracking";
    private static final String KEY_DEVICE_ID = "device_id";

    private static boolean sInited;
    private static boolean sAppListEnabled = true;
    private static String sDeviceId = "";
    private static final List<String> sRecords = new ArrayList<>();

    private Tracking() {
    }

    public static synchronized void setEnableAppList(boolean enabled) {
        sAppListEnabled = enabled;
    }

    public static synchronized void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        if (context == null || TextUtils.isEmpty(appKey)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        sDeviceId = id;
        sInited = true;
        record("init", appKey, channelId, "appList=" + sAppListEnabled);
    }

    public static synchronized void setRegisterWithAccountID(String accountId) {
        record("register", accountId);
    }

    public static synchronized void setLoginSuccessBusiness(String accountId) {
        record("login", accountId);
    }

    public static synchronized void setPayment(String transactionId, String paymentType, String currencyType,
                                               float currencyAmount) {
        record("payment", transactionId, paymentType, currencyType, String.format(Locale.US, "%.2f", currencyAmount));
    }

    public static synchronized void setEvent(String eventName) {
        record("event", eventName);
    }

    public static synchronized void setAdShow(String adPlatform, String adId, String isSuccess) {
        record("adShow", adPlatform, adId, isSuccess);
    }

    public static synchronized void setAdClick(String adPlatform, String adId) {
        record("adClick", adPlatform, adId);
    }

    public static synchronized void exitSdk() {
        record("exit");
        sInited = false;
    }

    /** The device id of this install once init has run, "" before. */
    public static synchronized String getDeviceId() {
        return sDeviceId;
    }

    /** For tests: what the SDK was told while initialised, one "name arg,arg" line per call. */
    public static synchronized List<String> getRecords() {
        return new ArrayList<>(sRecords);
    }

    private static void record(String name, String... args) {
        // Events stay only in this in-memory list, unlike the real TrackingIO SDK, which reports
        // them to Reyun's servers.
        if (sInited) {
            sRecords.add(args.length == 0 ? name : name + " " + String.join(",", args));
        }
    }
}
