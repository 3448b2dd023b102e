// Stand-in for the QQ Open SDK (com.tencent.connect): reads the signed-in user's profile; answers on
// the main thread with a nickname made from the session's open id.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (listener == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (token == null || !token.isSessionValid()) {
            main.post(() -> listener.onError(new UiError(100030, "session is not valid", null)));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            String openId = token.getOpenId();
            profile.put("ret", 0);
            // The real SDK fetches the profile from QQ's servers; this stub builds the nickname
            // locally, so open id ABCDEF123 gives qq_abcdef12.
            profile.put("nickname", "qq_" + openId.substring(0, Math.min(8, openId.length())).toLowerCase());
        } catch (JSONException e) {
            main.post(() -> listener.onError(new UiError(-4, e.getMessage(), null)));
            return;
        }
        main.post(() -> listener.onComplete(profile));
    }
}
