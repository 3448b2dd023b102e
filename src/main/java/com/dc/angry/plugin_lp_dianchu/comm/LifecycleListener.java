/*
 * Callbacks the plugin receives for the host activity's lifecycle, its configuration changes (as
 * refreshLocale) and its activity results. DianchuThirdSdkService subscribes one instance to the
 * Android lifecycle dispatcher.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The game activity's lifecycle as the plugin follows it.
 */
public interface LifecycleListener {
    void onCreate(Activity activity);

    void attachBaseContext(Context baseContext);

    void refreshLocale();

    void onStart();

    void onResume();

    void onActivityForResult(int requestCode, int resultCode, Intent data);

    void onPause();

    void onStop();

    void onDestroy();
}
