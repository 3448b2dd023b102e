/*
 * Keeps a reference to one BaseDialog; getView returns null before attachView is called and after
 * detachView.
 */
package com.dc.angry.plugin_lp_dianchu.base;

/**
 * Holds the screen it works for while the screen is shown.
 */
public class BasePresenter {
    private BaseDialog view;

    public void attachView(BaseDialog view) {
        this.view = view;
    }

    public BaseDialog getView() {
        return view;
    }

    public void detachView() {
        view = null;
    }
}
