/*
 * Shows the notice layout with a single confirm button that returns through ProcessManager's
 * screen stack; it makes no request, so its presenter is the base one and its success handler does
 * nothing. Confirm pops this screen; if it was the only screen, ProcessManager.back also ends the
 * SDK flow.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.view.View;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.comm.BehaviorClickListener;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;

/**
 * Tells the user the account cannot be used now (user-center code 389).
 */
public class NoticeDialog extends BaseDialog<BasePresenter, Object> {
    private TextView confirmButton;

    @Override
    public BasePresenter createPresenter() {
        return new BasePresenter();
    }

    @Override
    protected void findViews() {
        confirmButton = findViewById(R.id.notice_confirm_tv);
    }

    @Override
    protected void bindListeners() {
        confirmButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_0500") {
            @Override
            public void onBehaviorClick(View v) {
                ProcessManager.getInstance().back();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_notice;
    }

    @Override
    public void accessSuccess(ResponseBean<Object> response) {
    }

    @Override
    public String getPageId() {
        return "page_018";
    }
}
