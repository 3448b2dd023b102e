/*
 * Keeps the host Application in blankj utilcode so the other helpers can reach it.
 */
package com.dc.angry.utils.common;

import android.app.Application;

/**
 * Holds the host Application for the code that has no context at hand.
 */
public class Utils {

    /**
     * Must run before any call to getApp.
     */
    public static void init(Application app) {
        com.blankj.utilcode.util.Utils.init(app);
    }

    public static Application getApp() {
        return com.blankj.utilcode.util.Utils.getApp();
    }
}
