// Stand-in for the QQ Open SDK (com.tencent.tauth): sign-in and share through the QQ app, answered on the
// main thread through the IUiListener; QQ counts as not installed until a test calls setQQInstalled(true).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Tencent {

    private static final long TOKEN_SECONDS = 90L * 24 * 3600;
    private static final int ERR_PARAM = -6;
    private static final int ERR_REFUSED = -1;

    private static volatile boolean sInstalled = false;
    private static volatile boolean sPermissionGranted = false;
    private static volatile boolean sUserCancels = false;
    private static final AtomicLong sTokenCount = new AtomicLong();

    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.context = context;
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return createInstance(appId, context, null);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        if (TextUtils.isEmpty(appId) || context == null) {
            return null;
        }
        // The authorities argument is ignored here; the QQ SDK uses it to name the FileProvider
        // through which it hands files to QQ.
        return new Tencent(appId, context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** For tests: whether the QQ app is on the device. */
    public static void setQQInstalled(boolean installed) {
        sInstalled = installed;
    }

    /** For tests: whether the user backs out of QQ's sign-in screen. */
    public static void setUserCancels(boolean cancels) {
        sUserCancels = cancels;
    }

    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }

    /** Answers are given straight to the listeners, so no activity result is ever pending here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // The listener is never called here, unlike the QQ SDK, whose onActivityResultData passes
        // the result carried in data on to the listener.
        return false;
    }

    /**
     * The context argument is ignored, and the answer is only the static flag, whereas the QQ SDK
     * looks on the device for the QQ app.
     */
    public boolean isQQInstalled(Context context) {
        return sInstalled;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    /**
     * Signs in as QQ would: an open id fixed for this app id and package, a fresh access token each time.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (refused(activity, listener)) {
            return -1;
        }
        if (TextUtils.isEmpty(scope)) {
            post(listener, () -> listener.onError(new UiError(ERR_PARAM, "scope is empty", null)));
            return -1;
        }
        if (sUserCancels) {
            post(listener, listener::onCancel);
            return -1;
        }
        // No QQ screen is shown here, unlike the QQ SDK's login, which hands over to the QQ app
        // and gets its answer back through the activity result.
        String openId = hex("openid:" + token.getAppId() + ":" + context.getPackageName()).toUpperCase();
        String accessToken = hex("token:" + token.getAppId() + ":" + openId + ":"
                + System.currentTimeMillis() + ":" + sTokenCount.incrementAndGet());
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", openId);
            answer.put("access_token", accessToken);
            answer.put("expires_in", String.valueOf(TOKEN_SECONDS));
        } catch (JSONException e) {
            post(listener, () -> listener.onError(new UiError(ERR_PARAM, e.getMessage(), null)));
            return -1;
        }
        post(listener, () -> listener.onComplete(answer));
        return 0;
    }

    /** req_type 1 (link, default) needs title and targetUrl; 5 (image) needs an existing imageLocalUrl. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (refused(activity, listener)) {
            return;
        }
        int type = params == null ? 0 : params.getInt("req_type", 1);
        String error;
        if (type == 1) {
            error = missing(params, "title", "targetUrl");
        } else if (type == 5) {
            error = isFile(params.getString("imageLocalUrl")) ? null : "imageLocalUrl is not a file";
        } else {
            error = "unsupported req_type " + type;
        }
        answerShare(listener, error);
    }

    /** Needs title and targetUrl. */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        if (refused(activity, listener)) {
            return;
        }
        answerShare(listener, params == null ? "no params" : missing(params, "title", "targetUrl"));
    }

    /** Needs a non-empty imageUrl list of existing files. */
    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        if (refused(activity, listener)) {
            return;
        }
        List<String> images = params == null ? null : params.getStringArrayList("imageUrl");
        String error = null;
        if (images == null || images.isEmpty()) {
            error = "imageUrl is empty";
        } else {
            for (String image : images) {
                if (!isFile(image)) {
                    error = "not a file: " + image;
                    break;
                }
            }
        }
        answerShare(listener, error);
    }

    private boolean refused(Activity activity, IUiListener listener) {
        String error = null;
        if (!sPermissionGranted) {
            error = "permission not granted";
        } else if (!sInstalled) {
            error = "QQ is not installed";
        } else if (activity == null) {
            error = "no activity";
        }
        if (error == null) {
            return false;
        }
        String message = error;
        post(listener, () -> listener.onError(new UiError(ERR_REFUSED, message, null)));
        return true;
    }

    private static void answerShare(IUiListener listener, String error) {
        if (error != null) {
            post(listener, () -> listener.onError(new UiError(ERR_PARAM, error, null)));
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
        } catch (JSONException ignored) {
            // "ret" is a valid name
        }
        post(listener, () -> listener.onComplete(answer));
    }

    private static String missing(Bundle params, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(params.getString(key))) {
                return key + " is empty";
            }
        }
        return null;
    }

    private static boolean isFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    private static void post(IUiListener listener, Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }

    private static String hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
