/*
 * No-op implementation of every LifecycleListener callback. Each method does nothing and returns,
 * so a subclass can override only the events it cares about.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A {@link LifecycleListener} that does nothing; subclasses override what they follow.
 */
public class LifecycleAdapter implements LifecycleListener {
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void attachBaseContext(Context baseContext) {
    }

    @Override
    public void refreshLocale() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityForResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
