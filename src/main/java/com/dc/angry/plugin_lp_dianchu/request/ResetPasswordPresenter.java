/*
 * Each public method clears the shared params, fills in its own keys and sends one user-center
 * request through request(). Every success reaches the callback as a ResponseBean holding the raw
 * body, the path and a flag: 101 for a captcha and 0 for either reset, so one screen can tell the
 * answers apart. The captcha's phone is encrypted with DataCrypto; the reset keys are sent as
 * given apart from the hashed password.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.utils.DataCrypto;
import com.dc.angry.utils.common.EncryptUtils;

/**
 * The phone password reset: a captcha sent to the phone (answered with flag 101), then the new
 * password with that captcha, for an account or (forced) for the phone's account.
 */
public class ResetPasswordPresenter extends BaseRequest<Object> {
    public static final String PATH_CAPTCHA = "usercenter/client/GeneratePhoneCaptcha";
    public static final String PATH_RESET = "usercenter/dcsdk/ResetPassword";
    public static final String PATH_FORCE_RESET = "usercenter/dcsdk/ForceResetPassword";
    /** The captcha's purpose: a password reset. */
    private static final int CAPTCHA_RESET_PASSWORD = 2;

    public ResetPasswordPresenter(ResultCallback<Object> callback) {
        super(callback);
    }

    public void getCaptcha(String phone) {
        params.clear();
        // DataCrypto uses a fresh random IV, so the same phone gives different text on each call.
        params.put("source", DataCrypto.encryptData(phone));
        params.put("captcha_type", CAPTCHA_RESET_PASSWORD);
        request(PATH_CAPTCHA, 101);
    }

    public void resetPassword(String account, String password, String code) {
        params.clear();
        params.put("account", account);
        // The account is added before reset(), which appends the captcha and new password to the
        // same map.
        reset(PATH_RESET, password, code);
    }

    public void forceResetPassword(String phone, String password, String code) {
        params.clear();
        params.put("phone", phone);
        reset(PATH_FORCE_RESET, password, code);
    }

    private void reset(String path, String password, String code) {
        params.put("captcha", code);
        // Only the MD5 hex digest of the new password is sent.
        params.put("new_password", EncryptUtils.encryptMD5ToString(password));
        request(path, 0);
    }

    private void request(String path, int flag) {
        // Only success is handled here; failures are left to ResponseCallback with the same
        // callback.
        DianchuSdk.getInstance().requestUserCenter(params, path).await(new ResponseCallback<ResultBean>(callback) {
            @Override
            public void onSuccess(ResultBean bean) {
                // The path the method was called with is kept as requestPath, so a screen can
                // match the answer to its request.
                ResponseBean<Object> response = new ResponseBean<>(bean.getBody(), path);
                response.flag = flag;
                callback.accessSuccess(response);
            }
        });
    }
}
