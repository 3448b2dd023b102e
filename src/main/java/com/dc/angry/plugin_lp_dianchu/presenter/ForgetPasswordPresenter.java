/*
 * Builds one ResetPasswordPresenter on the first getModel call, wired to the view's response
 * callback, and reuses it afterwards. The view must already be attached by then, because getView()
 * is read only at that moment.
 */
package com.dc.angry.plugin_lp_dianchu.presenter;

import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.request.ResetPasswordPresenter;

/**
 * The password-reset screen's requests, answered to the screen.
 */
public class ForgetPasswordPresenter extends BasePresenter {
    private ResetPasswordPresenter model;

    public ResetPasswordPresenter getModel() {
        if (model == null) {
            model = new ResetPasswordPresenter(getView().getResponseCallback().toResultCallback());
        }
        return model;
    }
}
