// Stand-in for the AppsFlyer SDK (com.appsflyer): attribution. Started with a dev key, it gives
// this install an AppsFlyer id, made once and kept in the app's preferences; "" before it started.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final String PREFS = "appsflyer";
    private static final String KEY_UID = "uid";

    private String devKey = "";
    private String customerUserId = "";
    private boolean started;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** The conversion listener is not called by this stand-in. */
    public synchronized AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey == null ? "" : devKey;
        return this;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /** Starts only after init with a dev key. */
    public synchronized void start(Context context) {
        if (context == null || TextUtils.isEmpty(devKey)) {
            return;
        }
        // Only the id is made and stored here: the AppsFlyer SDK also reports the launch (with any
        // customer user id) to its servers, while this stub sends nothing.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(prefs.getString(KEY_UID, ""))) {
            prefs.edit().putString(KEY_UID, System.currentTimeMillis() + "-" + UUID.randomUUID()).apply();
        }
        started = true;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        if (!started || context == null) {
            return "";
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_UID, "");
    }
}
