/*
 * Gives each WebView in a secondary process its own data directory on Android P and later.
 */
package com.dc.angry.utils.common;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Process helpers.
 */
public class ProcessUtils {

    /**
     * From Android P a WebView may not share its data directory between processes: a process
     * other than the main one gets its own suffix.
     */
    public static void compatWebView() {
        // Application.getProcessName and setDataDirectorySuffix exist only from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String processName = Application.getProcessName();
        String packageName = Utils.getApp().getPackageName();
        // The main process, named after the package, keeps the default directory; the suffix must
        // be set before the process makes its first WebView.
        if (!TextUtils.isEmpty(processName) && !packageName.equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }
    }
}
