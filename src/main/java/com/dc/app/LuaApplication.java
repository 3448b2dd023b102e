/*
 * Ties the SDK to the application's lifecycle, and in each callback the framework's handler runs
 * first.
 */
package com.dc.app;

import android.app.Application;
import android.content.res.Configuration;

import com.dc.angry.facade.SDK;

/**
 * The game's Application: starts the SDK, then tells it the application is created, and forwards
 * memory and configuration changes.
 */
public class LuaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init is called before onApplicationCreate, on the same SDK instance.
        SDK.Companion.getInstance().init(this);
        SDK.Companion.getInstance().onApplicationCreate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The SDK gets the same trim level that the system reported.
        SDK.Companion.getInstance().onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDK.Companion.getInstance().onApplicationConfigurationChanged(newConfig);
    }
}
