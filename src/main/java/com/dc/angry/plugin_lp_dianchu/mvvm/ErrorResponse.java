/*
 * Collects what a failed request carries. The short constructor sets only code, message and resId,
 * leaving pluginCode 0 and requestPath and body null; the ResultBean constructor also copies those
 * three. flag stays 0 either way unless set afterwards.
 */
package com.dc.angry.plugin_lp_dianchu.mvvm;

import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;

/**
 * A failed request as a screen shows it: the server or SDK code, the plugin (inner) code, the
 * string to show (resId, or a negative marker of ResultBean.setCode) and the raw message.
 */
public class ErrorResponse {
    public int code;
    public int pluginCode;
    public int resId;
    public String msg;
    public String requestPath;
    public String body;
    public int flag;

    public ErrorResponse(int code, String msg, int resId) {
        this.code = code;
        this.msg = msg;
        this.resId = resId;
    }

    public ErrorResponse(ResultBean result) {
        // resId is taken from the result, so a negative marker set through ResultBean.setCode
        // passes through unchanged.
        this(result.getCode(), result.getInfo(), result.getResId());
        this.pluginCode = result.getPluginCode();
        this.requestPath = result.httpPath;
        this.body = result.getBody();
    }
}
