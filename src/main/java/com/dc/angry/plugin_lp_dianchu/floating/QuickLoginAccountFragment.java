/*
 * A quick-login screen that lists accounts stored in the local database, newest first. initData
 * binds an adapter to the accounts list and calls loadAccounts. queryAccounts runs as a background
 * task and flags the first row as the common account; onAccountsLoaded then fills the list and
 * selects that first row. The selected account is drawn in accountView, and tapping that view
 * toggles the drop-down list. The login button picks a login route from the account's type and
 * account string. Results come back through accessSuccess and accessError, and activity results
 * are passed on to the social service used last.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.api.interfaces.ISocialLifecycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.adapter.AccountAdapter;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.BehaviorClickListener;
import com.dc.angry.plugin_lp_dianchu.comm.ItemClickListener;
import com.dc.angry.plugin_lp_dianchu.db.AppDatabase;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.presenter.LoginPresenter;
import com.dc.angry.plugin_lp_dianchu.request.LoginModel;
import com.dc.angry.plugin_lp_dianchu.widget.AccountView;
import com.dc.angry.plugin_lp_dianchu.widget.SpaceItemDecoration;
import com.dc.angry.utils.common.DateUtil;
import com.dc.angry.utils.common.ViewCalculateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 快捷登录
 */

public class QuickLoginAccountFragment extends BaseDialog {

    private AccountAdapter accountAdapter;
    /**
     * The one list instance handed to the adapter. Rows are added or removed here and then
     * announced with notifyDataSetChanged.
     */
    private List<GameAccountBean> accounts;
    /**
     * Whether the drop-down list is showing. refreshSelectedAccount reads it to pick the up or
     * down arrow.
     */
    private boolean expanded;
    /**
     * Null until the accounts load. Every click handler checks it first, so taps before loading,
     * or with no stored accounts, do nothing.
     */
    private GameAccountBean selectedAccount;

    private RecyclerView accountList;
    private AccountView accountView;
    private TextView quickLoginButton;
    private TextView moreLoginButton;
    /**
     * Kept after a social login starts so that onActivityForResult can forward results to the same
     * service.
     */
    private ISocialLoginService socialLoginService;

    @Override
    public BasePresenter createPresenter() {
        return newLoginPresenter();
    }

    @Override
    protected void initData() {
        // The list must exist before the adapter is built, because the adapter is given this same
        // instance.
        accounts = new ArrayList<>();
        accountAdapter = new AccountAdapter(context, accounts, R.layout.item_account);
        accountList.setLayoutManager(new LinearLayoutManager(context));

        accountList.addItemDecoration(new SpaceItemDecoration(LinearLayoutManager.VERTICAL, 0, 0, 0, 0, context));
        accountList.setAdapter(accountAdapter);

        // Loading starts only after the adapter is attached, so onAccountsLoaded finds
        // accountAdapter non-null.
        loadAccounts();
    }


    private void loadAccounts() {
        DianchuSdk.getInstance().runAsync(
                this::queryAccounts,
                this::onAccountsLoaded
        );
    }

    private List queryAccounts() {
        // Rows come from the DAO already sorted by time. Only index 0 gets isCommAccount, so with
        // three accounts just the first one shows the common-account label.
        List<GameAccountBean> accounts = AppDatabase.getInstance().getAccountDao().getAccountByTimeSort();
        if (accounts != null && accounts.size() > 0) {
            accounts.get(0).isCommAccount = true;
        }
        return accounts;
    }

    private void onAccountsLoaded(List result) {
        // If the adapter was never built, the result is dropped and nothing is selected.
        if (accountAdapter != null) {
            // The list the view is bound to changes on the UI thread only.
            accounts.addAll(result);
            accountAdapter.notifyDataSetChanged();
            if (accounts != null && accounts.size() > 0) {
                // The flagged first row becomes the default selection. It is drawn, and then the
                // list height is fitted to the row count.
                selectedAccount = this.accounts.get(0);
                refreshSelectedAccount();
                updateListHeight();
            }
        }
    }


    @Override
    protected void findViews() {
        quickLoginButton = findViewById(R.id.frag_quickly_login_tv);
        ViewCalculateUtil.setTextSize(quickLoginButton, 30);

        accountList = findViewById(R.id.frag_cehck_account_rv);
        // The list starts at a height of 101, one row. updateListHeight resizes it once the rows
        // are known.
        ViewCalculateUtil.setViewLayoutParam(accountList, ViewGroup.LayoutParams.MATCH_PARENT, 101, 0, 0, 40, 40);

        accountView = findViewById(R.id.frag_quickly_login_account);

        moreLoginButton = findViewById(R.id.frag_cehck_more_login_tv);
        ViewCalculateUtil.setTextSize(moreLoginButton, 30);
        ViewCalculateUtil.setViewLayoutParam(moreLoginButton, 0, 64, 20, 0, 40, 40);
        ViewCalculateUtil.setViewLayoutParam(quickLoginButton, 0, 64, 235, 0, 40, 40);
        ViewCalculateUtil.setViewLayoutParam(accountView, ViewGroup.LayoutParams.MATCH_PARENT, 101, 125, 0, 40, 40);
    }

    @Override
    protected void bindListeners() {
        quickLoginButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6030") {
            @Override
            public void onBehaviorClick(View v) {
                if (selectedAccount != null) {
                    GameAccountBean account = selectedAccount;
                    String phoneNum = account.getPhoneNum();
                    // A stored phone number takes precedence and is passed with the type "100".
                    // Otherwise the user name and the account's own stored type are used.
                    if (!TextUtils.isEmpty(phoneNum)) {
                        DianchuSdk.getInstance().setAccount(phoneNum, "100");
                    } else {
                        DianchuSdk.getInstance().setAccount(account.getUser_name(), account.getType());
                    }
                    DianchuSdk.getInstance().setExtra(account.getUid());
                    String acc = account.getAccount();
                    if (TextUtils.isEmpty(acc)) {
                        // A null account string becomes "", so the contains and startsWith checks
                        // below cannot throw.
                        acc = "";
                    }
                    SocialLoginBean socialLoginBean = new SocialLoginBean();
                    socialLoginBean.accountUid = account.getUid();
                    // Any type other than "1003" goes straight to loginWithAccount. A "1003"
                    // account is routed by the text inside its account string.
                    if (!"1003".equals(account.getType())) {
                        loading();
                        ((LoginModel) ((LoginPresenter) presenter).getModel())
                                .loginWithAccount(account, pageId);
                    } else {
                        // The first match wins, and the checks use contains, not a prefix test.
                        // For example, "google_abc" selects the "google" service with loginType
                        // "105".
                        if (acc.contains("facebook_")) {
                            socialLoginService = ServiceFinderProxy.findService(ISocialLoginService.class, "facebook");
                            socialLoginBean.loginType = "101";
                        } else if (acc.contains("google_")) {
                            socialLoginService = ServiceFinderProxy.findService(ISocialLoginService.class, "google");
                            socialLoginBean.loginType = "105";
                        } else if (acc.contains("twitter_")) {
                            socialLoginService = ServiceFinderProxy.findService(ISocialLoginService.class, "twitter");
                            socialLoginBean.loginType = "102";
                        } else if (acc.contains("vkontakte_")) {
                            socialLoginService = ServiceFinderProxy.findService(ISocialLoginService.class, "vkontakte");
                            socialLoginBean.loginType = "103";
                        } else if (acc.contains("huawei_")) {
                            socialLoginService = ServiceFinderProxy.findService(ISocialLoginService.class, "huawei");
                            socialLoginBean.loginType = "136";
                        } else {
                            // With no social marker, a stored password is used if there is one.
                            // Without one, an account starting with "DC" logs in with a fixed
                            // password, and anything else opens AccountLoginDialog(5).
                            String pw = account.getPassword();
                            if (!TextUtils.isEmpty(pw)) {
                                ((LoginModel) ((LoginPresenter) presenter).getModel())
                                        .loginWithPassword(acc, pw, pageId);
                            } else if (!TextUtils.isEmpty(acc) && acc.startsWith("DC")) {
                                ((LoginModel) ((LoginPresenter) presenter).getModel())
                                        .loginWithPassword(acc, "111111", pageId);
                            } else {
                                ProcessManager.getInstance().showDialog(new AccountLoginDialog(5));
                            }
                            // Returning here skips the service lookup and the loading() call
                            // below, so password logins show no loading state from this method.
                            return;
                        }

                        // When the lookup returns null, only a toast is shown. No loading is
                        // started and no login is made.
                        if (socialLoginService == null) {
                            DianchuSdk.getInstance().showToast("The social login does not exist");
                            return;
                        }
                        // The loading state is shown before socialLogin is called.
                        // socialLoginService stays set for the activity-result forwarding.
                        loading();
                        ((LoginModel) ((LoginPresenter) presenter).getModel())
                                .socialLogin(socialLoginBean, socialLoginService, DianchuSdk.getInstance().getActivity(), pageId);
                    }
                }
            }
        });
        accountView.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6032") {
            @Override
            public void onBehaviorClick(View v) {
                if (selectedAccount == null) {
                    return;
                }
                // expanded must flip before refreshSelectedAccount runs, because the arrow icon is
                // read from it.
                expanded = !expanded;
                accountList.setVisibility(expanded ? View.VISIBLE : View.GONE);
                refreshSelectedAccount();
                accountAdapter.notifyDataSetChanged();
            }
        });


        accountAdapter.setOnItemClickListener(new ItemClickListener(100) {
            @Override
            public void onItemClick(ViewGroup parent, View item, Object obj, int position) {
                onAccountSelected(parent, item, (GameAccountBean) obj, position);
            }

            public void onAccountSelected(ViewGroup parent, View item, GameAccountBean account, int position) {
                // Picking a row collapses the list and resets expanded before the refresh, so the
                // arrow shows the down icon again.
                accountList.setVisibility(View.GONE);
                expanded = false;
                selectedAccount = account;
                refreshSelectedAccount();
            }
        });

        accountAdapter.setOnDeleteListener(this::onAccountDeleted);


        moreLoginButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6031") {
            @Override
            public void onBehaviorClick(View v) {
                if (DianchuSdk.getInstance().isChineseMainland())
                    ProcessManager.getInstance().showDialog(new QuickLoginDialog(false));
                else
                    ProcessManager.getInstance().showDialog(new OverseasQuickLoginDialog(false));
            }
        });


    }

    /**
     * The row is only flagged as deleted and updated in the database. If it was the only account,
     * a fresh login dialog opens and the list is left as it is.
     */
    private void onAccountDeleted(int position, GameAccountBean bean) {
        bean.setDelete(true);
        AppDatabase.getInstance().getAccountDao().updateAccount(bean);
        if (accounts.size() == 1) {
            if (DianchuSdk.getInstance().isChineseMainland())
                ProcessManager.getInstance().showDialog(new QuickLoginDialog());
            else
                ProcessManager.getInstance().showDialog(new OverseasQuickLoginDialog());
        } else {
            // The replacement is chosen before the removal, so indexes still refer to the old
            // list. Deleting position 0 of three selects position 1, and deleting position 2 of
            // three also selects position 1.
            if (selectedAccount == bean) {
                if (position == accounts.size() - 1) {
                    selectedAccount = accounts.get(position - 1);
                } else {
                    selectedAccount = accounts.get(position + 1);
                }
                refreshSelectedAccount();
            }
            accounts.remove(bean);
            accountAdapter.notifyDataSetChanged();
            updateListHeight();
        }
    }

    /**
     * Each row is 101 high and the list grows to at most two rows. One account gives 101, two or
     * more give 202, and zero leaves the height unchanged.
     */
    private void updateListHeight() {
        if (accounts.size() == 1) {
            ViewCalculateUtil.setViewGroupLayoutParam(accountList, ViewGroup.LayoutParams.MATCH_PARENT, 101);
        } else if (accounts.size() >= 2) {
            ViewCalculateUtil.setViewGroupLayoutParam(accountList, ViewGroup.LayoutParams.MATCH_PARENT, 202);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_check_account;
    }

    @Override
    public void accessSuccess(ResponseBean response) {
        // Flag 4 only says a social login is in progress; the screen closes on its result.
        if (response.flag != 4) DianchuSdk.getInstance().exit();
    }

    @Override
    public void accessError(ErrorResponse errorResponse) {
        // Flag 3 errors are logged against this page and open AccountLoginDialog(5). All other
        // flags fall through to the BaseDialog handling.
        if (errorResponse.flag == 3) {
            BehaviorTools.logRequestError(errorResponse, pageId);
            ProcessManager.getInstance().showDialog(new AccountLoginDialog(5));
        } else {
            super.accessError(errorResponse);
        }

    }

    /**
     * The icon, the common label and the arrow are set at once. The time and account text are
     * posted to the main handler, so they are filled in on a later message.
     */
    private void refreshSelectedAccount() {
        if (selectedAccount == null) {
            return;
        }
        accountView.setLeftIconRes(selectedAccount.resId);
        accountView.setCommAccountLabel(selectedAccount.isCommAccount);
        accountView.setIconRes(expanded ? R.mipmap.sdk_up : R.mipmap.sdk_down);
        DianchuSdk.getInstance().getMainHandler().post(this::updateAccountTimeInfo);
    }

    private void updateAccountTimeInfo() {
        // The current year from DateUtil is compared with the year of the last login.
        String year = DateUtil.year();
        String currentYear = DateUtil.year(selectedAccount.getLast_login_time());
        long lastLoginTimeSpend = System.currentTimeMillis() - selectedAccount.getLast_login_time();
        // A login in another year shows "yyyy-MM-dd". A login in the same year that is more than
        // 86400000 ms (24 h) old, or that lies in the future, shows "MM-dd". Both use the
        // sdk_check_account_d template.
        if (!year.equals(currentYear)) {
            Date date = new Date(selectedAccount.getLast_login_time());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String template = getStringFromRes(R.string.sdk_check_account_d);
            accountView.setTimeStr(String.format(template, sdf.format(date)));
        } else if (lastLoginTimeSpend < 0 || lastLoginTimeSpend > 86400000L) {
            Date date = new Date(selectedAccount.getLast_login_time());
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
            String template = getStringFromRes(R.string.sdk_check_account_d);
            accountView.setTimeStr(String.format(template, sdf.format(date)));
        } else {
            // Elapsed time is converted to hours. For example, 1,800,000 ms gives 0.5 h and shows
            // "30" with the minute template, while 9,000,000 ms gives 2.5 h and shows "2" with the
            // hour template, since the value is truncated.
            float hours = lastLoginTimeSpend * 1f / 3600000f;
            if (hours < 1) {
                String template = getStringFromRes(R.string.sdk_check_account_m);
                String minute = String.valueOf(((int) (hours * 60)));
                accountView.setTimeStr(String.format(template, minute));
            } else {
                String template = getStringFromRes(R.string.sdk_check_account_h);
                String hour = String.valueOf(((int) hours));
                accountView.setTimeStr(String.format(template, hour));
            }
        }
        // The text is cleared first, then chosen by type: "100" shows the phone number, "1002" and
        // "1003" show the account string, and "-2" shows the masked uid. Any other type shows the
        // user name, or the masked uid when the name is empty.
        accountView.setAccountInfo("");
        if (("100").equals(selectedAccount.getType())) {
            accountView.setAccountInfo(selectedAccount.getPhoneNum());
        } else if (("1002".equals(selectedAccount.getType())) || ("1003".equals(selectedAccount.getType()))) {
            accountView.setAccountInfo(selectedAccount.getAccount());
        } else if (("-2").equals(selectedAccount.getType())) {
            accountView.setAccountInfo(maskUid(selectedAccount.getUid()));
        } else {
            String user_name = selectedAccount.getUser_name();
            if (TextUtils.isEmpty(user_name)) {
                accountView.setAccountInfo(maskUid(selectedAccount.getUid()));
            } else {
                accountView.setAccountInfo(user_name);
            }
        }
    }

    /**
     * The result is "DC" followed by the uid's last six characters, so "12345678" becomes
     * "DC345678". The uid needs at least six characters.
     */
    private String maskUid(String uid) {
        return "DC" + uid.substring(uid.length() - 6);
    }

    public LoginPresenter newLoginPresenter() {
        return new LoginPresenter();
    }

    @Override
    public void trackLoginMethodSelect() {
        // Records the login-method selection as monitor event "event_42", with no extra data.
        doMonitor("选择登录方式", "event_42", null);
    }


    @Override
    public void onActivityForResult(int requestCode, int resultCode, Intent data) {
        // Forwarding goes to whichever social service the login button picked last. A null result
        // from revertService skips it.
        ISocialLifecycle socialInter = ServiceFinderProxy.revertService(socialLoginService);
        if (socialInter != null) {
            socialInter.onActivityResult(DianchuSdk.getInstance().getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public boolean handlesActivityResult() {
        // Reports that this screen takes activity results, which onActivityForResult passes on.
        return true;
    }

    @Override
    public String getPageId() {
        return "page_013";
    }


}
