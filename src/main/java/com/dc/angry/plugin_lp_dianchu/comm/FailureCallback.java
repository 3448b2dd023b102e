/*
 * Receives only the error of a task; it has no success path.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;

public interface FailureCallback {
    void onFailure(ErrorResponse error);
}
