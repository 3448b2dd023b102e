/*
 * Dialog that resets a password by phone verification code, or binds a phone in mode 1. initViews
 * sizes the fields and adapts the phone field to the mode. bindListeners validates input and sends
 * captcha or reset requests through the ResetPasswordPresenter model behind the presenter, and
 * accessSuccess handles the reply. Modes 3 and 4 lock the phone field and act on the logged-in
 * account rather than typed text; mode 5 calls forceResetPassword.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.base.BasePresenter;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.BehaviorClickListener;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.presenter.ForgetPasswordPresenter;
import com.dc.angry.plugin_lp_dianchu.request.ResetPasswordPresenter;
import com.dc.angry.plugin_lp_dianchu.util.PhoneUtil;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.widget.EditerIconView;
import com.dc.angry.plugin_lp_dianchu.widget.TitleView;
import com.dc.angry.utils.common.ViewCalculateUtil;

public class ForgetPasswordDialog extends BaseDialog {
    private EditerIconView phoneInput, codeInput, passwordInput;
    private TextView submitButton, serviceText;
    private View backButton;
    /**
     * Selects the flow: 1 binds a phone, 3 and 4 act on the logged-in account, 5 forces a reset,
     * and any other value resets with the typed phone.
     */
    private final int mode;
    private final String phone;

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    /**
     * @param mode 1：绑定手机号
     * @param phone 账号
     */
    public ForgetPasswordDialog(int mode, String phone) {
        super(DianchuSdk.getInstance().getActivity(), R.style.MyDialog1);
        this.mode = mode;
        this.phone = phone;
    }

    public ForgetPasswordPresenter newPresenter() {
        return new ForgetPasswordPresenter();
    }

    @Override
    protected void fillPhone() {
        if(!TextUtils.isEmpty(phone)){
            phoneInput.setEditText(phone);
        }
    }

    @Override
    protected void initViews() {
        TitleView titleView = findViewById(R.id.frag_forget_psw_title);
        backButton = titleView.findViewById(R.id.comm_back);
        phoneInput = findViewById(R.id.frag_forget_psw_phone);
        ViewCalculateUtil.setViewLayoutParam(phoneInput, 102, 0, 0, 0);
        // Mode 1 only changes the hint. Modes 3 and 4 show the masked account read-only, since
        // their requests use the login account instead of this text.
        if (mode == 1) {
            phoneInput.setHint(R.string.sdk_input_phone_to_bind);
        } else if(mode == 4||mode == 3) {
            phoneInput.setEditViewCanEdit(false);
            phoneInput.setEditText(DianchuSdk.getInstance().getMaskedAccount());
        }
        codeInput = findViewById(R.id.frag_forget_psw_code);
        ViewCalculateUtil.setViewLayoutParam(codeInput, 5, 0, 0, 0);
        passwordInput = findViewById(R.id.frag_forget_new_psw);
        ViewCalculateUtil.setViewLayoutParam(passwordInput, 5, 0, 0, 0);
        submitButton = findViewById(R.id.frag_forget_tv);
        ViewCalculateUtil.setViewLayoutParam(submitButton, 0, 64, 9, 0, 40, 40);
        ViewCalculateUtil.setTextSize(submitButton, 30);
        serviceText = findViewById(R.id.frag_forget_customer_tv);
        ViewCalculateUtil.setViewLayoutParam(serviceText, 0, 22, 46, 0);
        ViewCalculateUtil.setTextSize(serviceText, 24);
        DianchuSdk.getInstance().hideIfNoService(serviceText);
    }

    @Override
    protected void bindListeners() {
        submitButton.setOnClickListener(new BehaviorClickListener(pageId, "behavior_6020") {
            @Override
            public void onBehaviorClick(View v) {
                // Checks run in order, and each failure shows a toast and sends nothing. First the
                // phone (the login account in modes 3 and 4, typed text otherwise), then a
                // non-empty code, then a password of 6 to 20 characters. E.g. a 5-character
                // password shows the same toast as an empty one.
                if (PhoneUtil.isPhoneNumber(mode == 4 || mode == 3 ? DianchuSdk.getInstance().getLoginAccount() : phoneInput.getEdiTextString())) {
                    if (TextUtils.isEmpty(codeInput.getEdiTextString())) {
                        DianchuSdk.getInstance().showToast(R.string.sdk_code_tips);
                    } else {
                        if (TextUtils.isEmpty(passwordInput.getEdiTextString())) {
                            DianchuSdk.getInstance().showToast(R.string.sdk_input_set_password);
                        } else {
                            if (passwordInput.getEdiTextString().length() < 6 || passwordInput.getEdiTextString().length() > 20) {
                                DianchuSdk.getInstance().showToast(R.string.sdk_input_set_password);
                            } else {
                                // The loading state starts before the request; the reply comes
                                // back through accessSuccess.
                                loading();
                                if (mode == 5) {
                                    ((ResetPasswordPresenter) ((ForgetPasswordPresenter) presenter).getModel()).forceResetPassword(
                                            phoneInput.getEdiTextString(), passwordInput.getEdiTextString(), codeInput.getEdiTextString());
                                } else if (mode == 3 || mode == 4) {
                                    ((ResetPasswordPresenter) ((ForgetPasswordPresenter) presenter).getModel()).resetPassword(
                                            DianchuSdk.getInstance().getLoginAccount(), passwordInput.getEdiTextString(), codeInput.getEdiTextString());
                                } else {
                                    // Only this default path stores the typed phone as the account
                                    // with type "100" and logs the request before sending it.
                                    DianchuSdk.getInstance().setAccount(phoneInput.getEdiTextString(), "100");
                                    BehaviorTools.logRequestWithType(pageId, "usercenter/dcsdk/ResetPassword", "behavior_0100", "100");
                                    ((ResetPasswordPresenter) ((ForgetPasswordPresenter) presenter).getModel()).resetPassword(
                                            phoneInput.getEdiTextString(), passwordInput.getEdiTextString(), codeInput.getEdiTextString());
                                }
                            }
                        }
                    }
                } else {
                    DianchuSdk.getInstance().showToast(R.string.sdk_phone_tips);
                }
            }
        });
        // Back goes through ProcessManager rather than just dismissing the dialog.
        backButton.setOnClickListener(new BehaviorClickListener(pageId,"behavior_0500") {
            @Override
            public void onBehaviorClick(View v) {
                ProcessManager.getInstance().back();
            }
        });
        // The code button checks only the typed field: non-empty, at least 11 characters, and
        // starting with "1". Modes 3 and 4 then request the code for the login account; other
        // modes use the typed phone.
        codeInput.getRightTv().setOnClickListener(new BehaviorClickListener(pageId,"behavior_6021") {
            @Override
            public void onBehaviorClick(View v) {
                if (TextUtils.isEmpty(phoneInput.getEdiTextString())) {
                    DianchuSdk.getInstance().showToast(R.string.sdk_phone_tips);
                    return;
                }
                if (phoneInput.getEdiTextString().length() < 11 || !phoneInput.getEdiTextString().startsWith("1")) {
                    DianchuSdk.getInstance().showToast(R.string.sdk_phone_tips);
                    return;
                }
                if(mode ==3||mode ==4) {
                    BehaviorTools.logRequest(pageId, "usercenter/client/GeneratePhoneCaptcha", "behavior_0100");
                    ((ResetPasswordPresenter) ((ForgetPasswordPresenter) presenter).getModel()).getCaptcha(DianchuSdk.getInstance().getLoginAccount());
                }
                else{
                    BehaviorTools.logRequest(pageId, "usercenter/client/GeneratePhoneCaptcha", "behavior_0100");
                    ((ResetPasswordPresenter) ((ForgetPasswordPresenter) presenter).getModel()).getCaptcha(phoneInput.getEdiTextString());
                }
            }
        });
        serviceText.setOnClickListener(new BehaviorClickListener(pageId,"behavior_6022") {
            @Override
            public void onBehaviorClick(View v) {
                DianchuSdk.getInstance().showFaq();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_forget_password;
    }

    @Override
    public void accessSuccess(ResponseBean responseBean) {
        // Flag 101 starts a 60-second countdown on the code field; any other successful reply
        // calls the SDK's exit.
        if (responseBean.flag == 101) {
            codeInput.startCountdown(60);
        } else {
            DianchuSdk.getInstance().exit();
        }
    }

    @Override
    public String getPageId() {
        return "page_011";
    }

    @Override
    public boolean interceptBackPressed() {
        return false;
    }
}
