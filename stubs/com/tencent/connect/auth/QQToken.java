// Stand-in for the QQ Open SDK (com.tencent.connect.auth): the signed-in session of one app id.
package com.tencent.connect.auth;

import android.text.TextUtils;

public class QQToken {

    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAtMillis;
    private String nickName;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** expiresIn: seconds from now, as text; anything unreadable counts as already expired. */
    public void setAccessToken(String accessToken, String expiresIn) {
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (RuntimeException e) {
            seconds = 0;
        }
        this.accessToken = accessToken;
        this.expiresAtMillis = System.currentTimeMillis() + seconds * 1000L;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
                && System.currentTimeMillis() < expiresAtMillis;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
