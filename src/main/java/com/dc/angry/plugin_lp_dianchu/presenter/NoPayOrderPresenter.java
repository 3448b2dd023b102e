package com.dc.angry.plugin_lp_dianchu.presenter;

import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;

/**
 * The unfinished-order notice makes no request.
 */
public class NoPayOrderPresenter extends BasePresenter {
}
