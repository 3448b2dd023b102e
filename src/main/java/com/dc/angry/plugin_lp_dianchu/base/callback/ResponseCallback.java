package com.dc.angry.plugin_lp_dianchu.base.callback;

import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;

/**
 * A screen's {@link ResultCallback}: the result arrives as onSuccess or onFailure.
 */
public abstract class ResponseCallback<T> implements ResultCallback<T> {
    public abstract void onSuccess(ResponseBean<T> data);

    public abstract void onFailure(ErrorResponse error);

    @Override
    public void accessSuccess(ResponseBean<T> response) {
        onSuccess(response);
    }

    @Override
    public void accessError(ErrorResponse error) {
        onFailure(error);
    }
}
