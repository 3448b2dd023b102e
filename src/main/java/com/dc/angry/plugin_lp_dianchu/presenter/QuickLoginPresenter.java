/*
 * Each socialLogin builds a fresh AccountLoginRequest with the view's callback and the pageId
 * given at construction. Unlike LoginModel.socialLogin it adds no recording step of its own.
 */
package com.dc.angry.plugin_lp_dianchu.presenter;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.request.AccountLoginRequest;

/**
 * The chooser's social login; the screen keeps the login when it succeeds.
 */
public class QuickLoginPresenter extends BasePresenter {
    private final String pageId;

    public QuickLoginPresenter(String pageId) {
        this.pageId = pageId;
    }

    public void socialLogin(SocialLoginBean bean, ISocialLoginService service) {
        new AccountLoginRequest(getView().getResponseCallback().toResultCallback(), pageId).socialLogin(bean, service);
    }
}
