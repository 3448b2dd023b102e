/*
 * A dialog for an unfinished order. On opening it starts a "pay" behavior record for its page and
 * sizes its text and confirm button. The confirm button opens the user center with the value 22
 * and then leaves the current ProcessManager flow. Responses from its NoPayOrderPresenter are
 * ignored.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.view.View;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.BehaviorClickListener;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.presenter.NoPayOrderPresenter;
import com.dc.angry.plugin_lp_dianchu.ui.UserCenterActivity;
import com.dc.angry.utils.common.ViewCalculateUtil;

/**
 * 未完成订单
 */
public class NoPayOrderFragment extends BaseDialog {
    private TextView confirmButton;


    @Override
    public BasePresenter createPresenter() {
        return newOrderPresenter();
    }

    public NoPayOrderPresenter newOrderPresenter() {
        return new NoPayOrderPresenter();
    }

    @Override
    protected void initData() {
        // The shared current event is set before startCurrent, so the behavior started below is
        // filed under "pay". pageId is inherited from BaseDialog.
        BehaviorTools.currentEvent = "pay";
        BehaviorBean bean = new BehaviorBean();
        bean.behavior_id = "behavior_0001";
        bean.page_id = pageId;
        BehaviorTools.startCurrent(bean);
    }

    @Override
    protected void findViews() {
        TextView tv = findViewById(R.id.frag_order_content_tv);
        ViewCalculateUtil.setTextSize(tv, 32);

        confirmButton = findViewById(R.id.frag_order_comfire);
        ViewCalculateUtil.setTextSize(confirmButton, 30);
        ViewCalculateUtil.setViewLayoutParam(confirmButton, 520, 68, 0, 50, 40, 40);
    }

    @Override
    protected void bindListeners() {
        confirmButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6033") {
            @Override
            public void onBehaviorClick(View v) {
                // The user center is started on the SDK's current activity first, and only then is
                // ProcessManager told to exit.
                UserCenterActivity.start(DianchuSdk.getInstance().getActivity(), 22);
                ProcessManager.getInstance().exit();
            }
        });
        
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_nopay_order;
    }

    @Override
    public void accessSuccess(ResponseBean response) {

    }

    @Override
    public String getPageId() {
        return "page_014";
    }

}
