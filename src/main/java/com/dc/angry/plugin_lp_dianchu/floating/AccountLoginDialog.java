/*
 * Checks the typed name and password, starts a password login through LoginPresenter's LoginModel,
 * and leaves the whole flow once the login succeeds. The mode given at construction does two
 * things: mode 5 fills in the SDK's current login account, and every mode is handed on to the
 * forgotten-password screen. Back and forgotten-password move through ProcessManager's screen
 * stack, so this screen is hidden, not closed, while the reset screen is on top.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.comm.BehaviorClickListener;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.presenter.LoginPresenter;

/**
 * Login with account and password. Mode 5: a saved account that must give its password again
 * (its name is filled in; its forgotten password is reset by force).
 */
public class AccountLoginDialog extends BaseDialog<LoginPresenter, Object> {
    private final int mode;
    private EditText nameInput;
    private EditText passwordInput;
    private TextView submitButton;

    public AccountLoginDialog(int mode) {
        this.mode = mode;
    }

    @Override
    public LoginPresenter createPresenter() {
        return new LoginPresenter();
    }

    @Override
    protected void findViews() {
        nameInput = findViewById(R.id.account_login_name);
        passwordInput = findViewById(R.id.account_login_password);
        submitButton = findViewById(R.id.account_login_submit);
        // Only mode 5 fills the name field; every other mode, such as DomesticLoginDialog's 0,
        // starts with it empty.
        if (mode == 5) {
            nameInput.setText(DianchuSdk.getInstance().getLoginAccount());
        }
    }

    @Override
    protected void bindListeners() {
        findViewById(R.id.comm_back).setOnClickListener(v -> ProcessManager.getInstance().back());
        findViewById(R.id.account_login_forget).setOnClickListener(new BehaviorClickListener(pageId, "behavior_6035") {
            @Override
            public void onBehaviorClick(View v) {
                // The name is passed as currently typed and trimmed, so it may be empty; the mode
                // goes along unchanged.
                ProcessManager.getInstance().showDialog(new ForgetPasswordDialog(mode, nameInput.getText().toString().trim()));
            }
        });
        submitButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_1012") {
            @Override
            public void onBehaviorClick(View v) {
                String name = nameInput.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces count toward its
                // length and are sent.
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    DianchuSdk.getInstance().showToast(R.string.sdk_username_error);
                } else if (password.length() < 6 || password.length() > 20) {
                    DianchuSdk.getInstance().showToast(R.string.sdk_input_set_password);
                } else {
                    // The loading state starts before the request; LoginModel records the login
                    // before this screen's callback hears of it.
                    loading();
                    presenter.getModel().loginWithPassword(name, password, pageId);
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_account_login;
    }

    @Override
    public void accessSuccess(ResponseBean<Object> response) {
        // Success ends the SDK flow outright instead of returning to the screen below.
        DianchuSdk.getInstance().exit();
    }

    @Override
    public String getPageId() {
        return "page_039";
    }
}
