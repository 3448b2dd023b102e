/*
 * Adapts a screen's onSuccess/onFailure pair to the ResultCallback that requests call.
 * toResultCallback builds an anonymous forwarder, and each of its two methods calls straight back
 * into this object.
 */
package com.dc.angry.plugin_lp_dianchu.base.callback;

import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;

/**
 * A screen's result callback: the result arrives as onSuccess or onFailure. It has no
 * accessSuccess/accessError of its own, so that BaseDialog's callback reaches the dialog's; a
 * request gets it through {@link #toResultCallback()}.
 */
public abstract class ResponseCallback<T> {
    public abstract void onSuccess(ResponseBean<T> data);

    public abstract void onFailure(ErrorResponse error);

    /** This callback as the ResultCallback a request delivers to. */
    public ResultCallback<T> toResultCallback() {
        // Each call builds a new forwarder, but every forwarder targets this same instance, so
        // results reach it whichever request held one.
        return new ResultCallback<T>() {
            @Override
            public void accessSuccess(ResponseBean<T> response) {
                onSuccess(response);
            }

            @Override
            public void accessError(ErrorResponse error) {
                onFailure(error);
            }
        };
    }
}
