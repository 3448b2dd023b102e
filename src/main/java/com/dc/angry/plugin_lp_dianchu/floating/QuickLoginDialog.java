/*
 * A login dialog that offers up to four social-login buttons in a grid. initData matches the
 * entries of a resource array, each split on "-" into a service type and a login type, against the
 * SDK's enabled services, pairing each entry with the icon at the same index. A tap records a
 * behavior, finds the service, shows loading and starts the presenter's social login. A check 500
 * ms later hides the loading state unless accessSuccess has marked the login pending with flag 4.
 * Any other success records the login data and exits. closable decides whether the title back icon
 * is shown and wired, and what interceptBackPressed returns.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.api.interfaces.ISocialLifecycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.adapter.SocialLoginAdapter;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.BehaviorClickListener;
import com.dc.angry.plugin_lp_dianchu.comm.DCGridLayoutManager;
import com.dc.angry.plugin_lp_dianchu.comm.ItemClickListener;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.presenter.QuickLoginPresenter;
import com.dc.angry.plugin_lp_dianchu.response.QuickGameBean;
import com.dc.angry.plugin_lp_dianchu.widget.TitleView;
import com.dc.angry.utils.common.ViewCalculateUtil;
import com.dc.angry.utils.log.Agl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 快速登录界面
 */

public class QuickLoginDialog extends BaseDialog {
    /**
     * The icons are matched by index to the entries of socia_login_item and socia_login_text. The
     * array's length sets how many entries are read.
     */
    private final int[] iconResIds = new int[]{
            R.mipmap.sdk_login_icon,
            R.mipmap.sdk_google_login,
            R.mipmap.sdk_facebook_login,
            R.mipmap.sdk_qq,
            R.mipmap.sdk_wchat,
            R.mipmap.sdk_twitter_login,
            R.mipmap.sdk_wk,
            R.mipmap.sdk_huawei_login,
            R.mipmap.sdk_dgames_controller_grey,
    };
    /**
     * Cleared on every tap and set when a flag 4 response arrives. The delayed check reads it to
     * decide whether loading stays visible.
     */
    private final AtomicBoolean loginPending = new AtomicBoolean(false);
    /**
     * True from the no-argument constructor. When false, the title back icon is shown and goes
     * back through ProcessManager.
     */
    private final boolean closable;
    private TitleView titleView;
    private RecyclerView socialRecycler;
    private ArrayList<SocialLoginBean> socialLoginList;
    private List<String> enabledSocialTypes;
    private SocialLoginAdapter socialAdapter;
    private ISocialLoginService socialLoginService;
    private TextView quickLoginButton;
    private TextView helpButton;

    @Override
    public BasePresenter createPresenter() {
        return newLoginPresenter();
    }

    public QuickLoginDialog() {
        closable = true;
    }

    public QuickLoginDialog(boolean closable) {
        this.closable = closable;
    }

    @Override
    public void accessSuccess(ResponseBean response) {
        // Flag 4 marks the login pending and keeps the loading state on. Any other response body
        // is taken as a QuickGameBean; its uid, tokens, name, login type and account are recorded
        // before the SDK exits.
        if (response.flag == 4) {
            loginPending.set(true);
            loading();
        } else {
            QuickGameBean quickBean = (QuickGameBean) response.body;
            QuickGameBean.DataEntity data = quickBean.getData();
            DianchuSdk.getInstance().recordEvent(data.getUid(), data.getLonge_token(), data.getRefresh_token(), data.getUserName(), quickBean.loginType, data.getAccount(), "");
            DianchuSdk.getInstance().exit();
        }
    }

    public QuickLoginPresenter newLoginPresenter() {
        return new QuickLoginPresenter(pageId);
    }

    @Override
    protected void bindListeners() {
        quickLoginButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6067") {
            @Override
            public void onBehaviorClick(View v) {
                ProcessManager.getInstance().showDialog(new DomesticLoginDialog());
            }
        });
        helpButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6068") {
            @Override
            public void onBehaviorClick(View v) {
                DianchuSdk.getInstance().showFaq();
            }
        });
        // The back icon gets a listener only when it is visible, the same condition that findViews
        // uses.
        if (!closable) {
            titleView.findViewById(R.id.comm_back).setOnClickListener(new BehaviorClickListener(pageId, "behavior_0500") {
                @Override
                public void onBehaviorClick(View v) {
                    ProcessManager.getInstance().back();
                }
            });
        }
    }

    @Override
    protected void initData() {
        // Copies the SDK's enabled service types, which are checked against the first part of each
        // resource entry.
        enabledSocialTypes = new ArrayList<>(DianchuSdk.getInstance().getSocialLoginServices());
        socialLoginList = new ArrayList<>();
        String[] socialList = getResources().getStringArray(R.array.socia_login_item);
        String[] socialText = getResources().getStringArray(R.array.socia_login_text);
        ArrayList<SocialLoginBean> sociaLoginItems = new ArrayList<>();
        // Any failure on an entry is logged and that entry is skipped, such as a missing index in
        // the string arrays or an entry without "-". An entry "x-y" would give sociaType "x" and
        // loginType "y".
        for (int i = 0; i < iconResIds.length; i++) {
            try {
                SocialLoginBean sociaBean = new SocialLoginBean();
                String[] sociaIndex = socialList[i].split("-");
                if (enabledSocialTypes.contains(sociaIndex[0])) {
                    sociaBean.loginType = sociaIndex[1];
                    sociaBean.sociaType = sociaIndex[0];
                    sociaBean.sociaIconRes = iconResIds[i];
                    sociaBean.email = socialText[i];
                    socialLoginList.add(sociaBean);
                }
            } catch (Exception e) {
                Agl.e(e.getMessage());
            }
        }
        // Only the first four enabled entries, in array order, are shown. Six enabled services
        // show the first four.
        if (socialLoginList.size() <= 4) {
            sociaLoginItems.addAll(socialLoginList);
        } else {
            for (int i = 0; i < 4; i++) {
                sociaLoginItems.add(socialLoginList.get(i));
            }

        }
        socialAdapter = new SocialLoginAdapter(getContext(), sociaLoginItems, null);

        socialAdapter.setOnItemClickListener(new ItemClickListener(500L) {
            @Override
            protected void onItemClick(ViewGroup viewParent, View item, Object obj, int position) {
                onSocialItemClick(viewParent, item, (SocialLoginBean) obj, position);
            }

            protected void onSocialItemClick(ViewGroup viewParent, View item, SocialLoginBean social, int position) {
                BehaviorBean behaviorBean = new BehaviorBean(pageId);
                behaviorBean.behavior_id = "behavior_6011";
                behaviorBean.loginAndPayType = social.loginType;
                behaviorBean.behaviorType = "click";
                BehaviorTools.processCurrent(behaviorBean);
                socialLoginService = ServiceFinderProxy.findService(ISocialLoginService.class, social.sociaType);
                if (socialLoginService == null) {
                    return;
                }
                loading();
                // The flag is cleared before the check is posted, so a pending state left from an
                // earlier tap cannot keep the spinner showing.
                loginPending.set(false);
                DianchuSdk.getInstance().getMainHandler().postDelayed(this::onDelayedCheck, 500);
                ((QuickLoginPresenter) presenter).socialLogin(social, socialLoginService);
            }

            // Hides the loading state unless the login is still pending
            private void onDelayedCheck() {
                // Does nothing once the presenter or its view is gone.
                if (presenter == null || ((QuickLoginPresenter) presenter).getView() == null)
                    return;
                if (loginPending.get())
                    return;
                finishLoading();
            }
        });
        // With nothing enabled, the recycler gets no layout manager or adapter, although the click
        // listener is already set.
        if (sociaLoginItems.size() == 0) {
            Agl.e("dianchuSDK>>>social login list is zero");
            return;
        }
        // One item gets a single column and anything more gets two, so three items are laid out in
        // two columns.
        socialRecycler.setLayoutManager(new DCGridLayoutManager(getContext(), sociaLoginItems.size() == 1 ? 1 : 2));
        socialRecycler.setAdapter(socialAdapter);
    }


    @Override
    protected void findViews() {
        titleView = findViewById(R.id.dialog_domestic_quickly_login_title);
        // The back icon is visible only when the dialog is not closable.
        titleView.setLeftIconIsVisibility(!closable);

        quickLoginButton = findViewById(R.id.dialog_domestic_quickly_login_tv);
        ViewCalculateUtil.setTextSize(quickLoginButton, 30);
        ViewCalculateUtil.setViewLayoutParam(quickLoginButton, 0, 64, 0, 0, 40, 40);

        helpButton = findViewById(R.id.dialog_domestic_help);
        ViewCalculateUtil.setTextSize(helpButton, 24);
        ViewCalculateUtil.setViewLayoutParam(helpButton, 0, 51, 46, 0);
        DianchuSdk.getInstance().hideIfNoService(helpButton);

        socialRecycler = findViewById(R.id.dialog_domestic_quickly_rv);
        ViewCalculateUtil.setViewLayoutParam(socialRecycler, 35, 0, 35, 35);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_domestic_quick_login;
    }

    @Override
    public boolean interceptBackPressed() {
        // Back-press handling follows the same flag as the title icon and returns true only when
        // closable.
        return closable;
    }


    @Override
    public void onActivityForResult(int requestCode, int resultCode, Intent data) {
        // Results go to the service found on the last tap. A null result from revertService skips
        // forwarding.
        ISocialLifecycle socialInter = ServiceFinderProxy.revertService(socialLoginService);
        if (socialInter != null) {
            socialInter.onActivityResult(DianchuSdk.getInstance().getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public boolean handlesActivityResult() {
        return true;
    }


    @Override
    public String getPageId() {
        return "page_030";
    }


}
