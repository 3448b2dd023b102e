/*
 * Result sink that requests call: accessSuccess with the parsed ResponseBean, or accessError with
 * an ErrorResponse.
 */
package com.dc.angry.plugin_lp_dianchu.base.callback;

import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;

/**
 * Where a request delivers its result.
 */
public interface ResultCallback<T> {
    void accessSuccess(ResponseBean<T> response);

    void accessError(ErrorResponse error);
}
