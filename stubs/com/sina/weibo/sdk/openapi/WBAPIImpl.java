// Stand-in for the Weibo SDK (com.sina.weibo.sdk.openapi): registers the app and shares a message as the
// Weibo app would, the result coming back through doResultIntent.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.UUID;

/**
 * shareMessage starts the Weibo app for a result, with Weibo's answer to the message in the Intent; that
 * Intent handed back to onActivityResult (as Robolectric's receiveResult does) makes doResultIntent call the
 * callback. No data (the user came back without sharing) means cancel.
 */
final class WBAPIImpl implements IWBAPI {

    static final int REQUEST_CODE_SHARE = 10001;

    private static final String ACTION_SHARE = "com.sina.weibo.sdk.standin.SHARE";
    private static final String EXTRA_APP_KEY = "wb_standin_app_key";
    private static final String EXTRA_TRANSACTION = "wb_standin_transaction";
    private static final String EXTRA_ERR_CODE = "wb_standin_err_code";
    private static final String EXTRA_ERR_MSG = "wb_standin_err_msg";
    /** What the Weibo app is given to post: the text, the image (JPEG) and the link. */
    public static final String EXTRA_TEXT = "wb_standin_text";
    public static final String EXTRA_IMAGE = "wb_standin_image";
    public static final String EXTRA_LINK = "wb_standin_link";
    public static final String EXTRA_THUMB = "wb_standin_thumb";

    private volatile AuthInfo authInfo;
    private volatile String pendingTransaction;

    @Override
    public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
        if (context == null || authInfo == null || TextUtils.isEmpty(authInfo.getAppKey())) {
            this.authInfo = null;
            if (listener != null) {
                listener.onInitFailure(new IllegalArgumentException("app key is empty"));
            }
            return;
        }
        this.authInfo = authInfo;
        if (listener != null) {
            listener.onInitSuccess();
        }
    }

    @Override
    public boolean isWBAppInstalled() {
        // In this stub, installed means only the flag set by WBAPIFactory.setWBAppInstalled,
        // unlike the real SDK, which looks for the Weibo app on the device.
        return WBAPIFactory.isInstalled();
    }

    @Override
    public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
        if (activity == null) {
            return;
        }
        AuthInfo auth = authInfo;
        int errCode = 0;
        String errMsg = null;
        if (auth == null) {
            errCode = -1;
            errMsg = "app is not registered";
        } else if (!isWBAppInstalled()) {
            errCode = -2;
            errMsg = "Weibo is not installed";
        } else if (!hasContent(message)) {
            errCode = -3;
            errMsg = "message is empty";
        }
        String transaction = UUID.randomUUID().toString();
        // The action exists only in this stub, so a real Weibo app never answers it: the start
        // fails, is logged, and the transaction stays pending. The real SDK opens Weibo's own
        // share screen; here a test must hand back the result Intent.
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage("com.sina.weibo");
        intent.putExtra(EXTRA_APP_KEY, auth == null ? null : auth.getAppKey());
        intent.putExtra(EXTRA_TRANSACTION, transaction);
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        intent.putExtra(EXTRA_ERR_MSG, errMsg);
        if (message != null) {
            intent.putExtra(EXTRA_TEXT, message.textObject == null ? null : message.textObject.text);
            intent.putExtra(EXTRA_IMAGE, message.imageObject == null ? null : message.imageObject.imageData);
            intent.putExtra(EXTRA_LINK, message.mediaObject == null ? null : message.mediaObject.actionUrl);
            intent.putExtra(EXTRA_THUMB, message.mediaObject == null ? null : message.mediaObject.thumbData);
        }
        pendingTransaction = transaction;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
        } catch (ActivityNotFoundException e) {
            Log.w("WBAPI", "no activity takes the share: " + e.getMessage());
        }
    }

    @Override
    public void doResultIntent(Intent data, WbShareCallback callback) {
        String pending = pendingTransaction;
        if (pending == null || callback == null) {
            return;
        }
        if (data == null) {
            pendingTransaction = null;
            callback.onCancel();
            return;
        }
        if (!pending.equals(data.getStringExtra(EXTRA_TRANSACTION))) {
            return;
        }
        pendingTransaction = null;
        int errCode = data.getIntExtra(EXTRA_ERR_CODE, 0);
        if (errCode == 0) {
            callback.onComplete();
        } else {
            callback.onError(new UiError(errCode, data.getStringExtra(EXTRA_ERR_MSG), ""));
        }
    }

    private static boolean hasContent(WeiboMultiMessage message) {
        if (message == null) {
            return false;
        }
        boolean link = message.mediaObject != null && !TextUtils.isEmpty(message.mediaObject.actionUrl);
        boolean image = message.imageObject != null && message.imageObject.imageData != null
                && message.imageObject.imageData.length > 0;
        boolean text = message.textObject != null && !TextUtils.isEmpty(message.textObject.text);
        return link || image || text;
    }
}
