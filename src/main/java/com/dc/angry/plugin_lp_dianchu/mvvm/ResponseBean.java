/*
 * Pairs a typed body with the request path that produced it. flag stays 0 unless the sender sets
 * it afterwards, as ResetPasswordPresenter does for each request.
 */
package com.dc.angry.plugin_lp_dianchu.mvvm;

/**
 * A successful request as a screen gets it; flag tells the kind of result (1 device login,
 * 3 registered, 4 social login in progress, 101 captcha sent).
 */
public class ResponseBean<T> {
    public T body;
    public int flag;
    public String requestPath;

    public ResponseBean() {
    }

    public ResponseBean(T body, String requestPath) {
        this.body = body;
        this.requestPath = requestPath;
    }
}
