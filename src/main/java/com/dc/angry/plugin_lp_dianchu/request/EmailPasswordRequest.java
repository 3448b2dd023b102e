/*
 * Covers the email side of password recovery: asking for an email captcha and resetting the
 * password with it. Both calls go to the user center through the shared params map. The email or
 * source value is encrypted with DataCrypto, and the new password is sent only as its MD5 hex
 * string. Reset replies are parsed into PhoneRegisterBean and checked for data, while the captcha
 * reply is reported as a flag-101 success without reading the body.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.response.PhoneRegisterBean;
import com.dc.angry.plugin_lp_dianchu.utils.DataCrypto;
import com.dc.angry.utils.common.EncryptUtils;

public class EmailPasswordRequest extends BaseRequest<PhoneRegisterBean> {

    public EmailPasswordRequest(ResultCallback<PhoneRegisterBean> callback) {
        super(callback);
    }

    public void resetPasswordByEmail(String account, String code, String newPassword, String email) {
        params.clear();
        // account is sent as given, while the email on the next line is encrypted.
        params.put("account", account);
        params.put("email", DataCrypto.encryptData(email));
        params.put("captcha", code);
        // newPassword itself never enters params; only its MD5 string does.
        params.put("new_password", EncryptUtils.encryptMD5ToString(newPassword));
        DianchuSdk.getInstance()
                .requestUserCenter(params, "usercenter/client/ResetPasswordByEmail")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        ResponseBean<PhoneRegisterBean> response = new ResponseBean<>();
                        response.body = fromJson(bean.getBody(), PhoneRegisterBean.class);
                        // Missing or unparsable data becomes error 889; the response object
                        // already holding the body is dropped.
                        if (null == response.body || null == response.body.getData()) {
                            ErrorResponse error = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            error.requestPath = "usercenter/client/ResetPasswordByEmail";
                            callback.accessError(error);
                            return;
                        }
                        response.requestPath = "usercenter/client/ResetPasswordByEmail";
                        callback.accessSuccess(response);
                    }
                });
    }

    /**
     * 获取邮箱验证码
     */
    public void getCaptchaForEmail(String code) {
        // The code argument is encrypted and sent as source. captcha_type is fixed at 5, and the
        // account and language are read from the SDK at call time.
        params.clear();
        params.put("source", DataCrypto.encryptData(code));
        params.put("captcha_type", 5);
        params.put("account", DianchuSdk.getInstance().getLoginAccount());
        params.put("captcha_email_lang", DianchuSdk.getInstance().getEngineLanguage());
        DianchuSdk.getInstance()
                .requestUserCenter(params, "usercenter/client/GenerateWSYEmailCaptcha")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        ResponseBean<PhoneRegisterBean> response = new ResponseBean<>();
                        response.requestPath = "usercenter/client/GenerateWSYEmailCaptcha";
                        // Success carries no body, only flag 101 and the path; the server's body
                        // is not read here.
                        response.flag = 101;
                        callback.accessSuccess(response);
                    }
                });
    }
}
