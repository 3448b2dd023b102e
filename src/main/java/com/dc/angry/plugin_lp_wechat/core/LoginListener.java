/*
 * Receives one WeChat login result: token JSON on success, a cancel, or a failure with code,
 * message and optional cause.
 */
package com.dc.angry.plugin_lp_wechat.core;

import org.json.JSONObject;

public interface LoginListener {
    void onSuccess(JSONObject loginData);

    void onCancel(int errCode);

    void onFailure(Throwable err, int errCode, String msg);
}
