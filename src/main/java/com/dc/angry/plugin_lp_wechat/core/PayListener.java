/*
 * Three outcomes of a payment: success, cancel, or failure with a message.
 */
package com.dc.angry.plugin_lp_wechat.core;

/**
 * Hears the result of a WeChat payment.
 */
public interface PayListener {
    void onSuccess();

    void onCancel(int errCode);

    void onFailure(int errCode, String msg);
}
