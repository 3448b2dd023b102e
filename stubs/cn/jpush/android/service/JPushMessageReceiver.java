// Stand-in for the JPush client SDK (cn.jpush.android.service): the app's push receiver base; a broadcast
// with action cn.jpush.android.intent.NOTIFICATION_OPENED calls onNotifyMessageOpened.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // The message here is empty, whereas JPush fills it from the broadcast.
            onNotifyMessageOpened(context, new NotificationMessage());
        }
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
