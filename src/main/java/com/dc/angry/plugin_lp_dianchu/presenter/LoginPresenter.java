/*
 * Creates the LoginModel lazily on first use from the attached view's callback and keeps it, so
 * every later login from this screen goes through the same model and callback.
 */
package com.dc.angry.plugin_lp_dianchu.presenter;

import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.request.LoginModel;

/**
 * The saved-accounts screen's logins, answered to the screen.
 */
public class LoginPresenter extends BasePresenter {
    private LoginModel model;

    public LoginModel getModel() {
        if (model == null) {
            model = new LoginModel(getView().getResponseCallback().toResultCallback());
        }
        return model;
    }
}
