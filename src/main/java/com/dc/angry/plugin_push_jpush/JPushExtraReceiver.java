/*
 * Handles taps on JPush notifications by starting this app's own launcher activity; it overrides
 * only the notification-opened callback of JPushMessageReceiver.
 */
package com.dc.angry.plugin_push_jpush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class JPushExtraReceiver extends JPushMessageReceiver {

    /**
     * 点击通知后，拉起本应用的启动 Activity。
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent appIntent = new Intent(Intent.ACTION_MAIN);
            List<ResolveInfo> info = null;
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The query returns every MAIN plus LAUNCHER activity on the device, including other
            // apps' activities, so the loop below starts only the first entry whose package equals
            // this app's package and then stops.
            info = packageManager.queryIntentActivities(appIntent,
                    PackageManager.GET_META_DATA
            );
            for (ResolveInfo appinfo : info) {
                String appPackage = appinfo.activityInfo.packageName;
                if (appPackage.equals(context.getPackageName())) {
                    appIntent = new Intent(Intent.ACTION_MAIN);
                    appIntent.setComponent(new ComponentName(context, appinfo.activityInfo.name));
                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // REORDER_TO_FRONT brings a running instance of the activity forward instead
                    // of stacking a new one, and NEW_TASK is required because startActivity is
                    // called from a non-Activity context here.
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(appIntent);
                    break;
                }

            }

        } catch (Throwable e) {
            // Any failure is only printed, so a tap whose launcher cannot be started leaves the
            // user where they were.
            e.printStackTrace();
        }

    }

}
