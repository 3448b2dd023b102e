/*
 * Links the WeChat entry activity to its service: the SDK handle, app credentials, and one-shot
 * pay and login listener slots that are filled before a request and popped when its response
 * arrives.
 */
package com.dc.angry.plugin_lp_wechat.core;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public interface WechatThirdApi {
    IWXAPI getWXApi();

    String getAppId();

    String getAppSecret();

    void registerPayListener(PayListener listener);

    void registerLoginListener(LoginListener listener);

    PayListener popPayListener();

    LoginListener popLoginListener();

}
