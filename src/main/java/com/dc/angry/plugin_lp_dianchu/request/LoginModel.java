/*
 * Sends the three kinds of login and turns each answer into a QuickGameBean. Token and password
 * logins share LoginAwait, which parses the body, stamps the login type, records the login through
 * DianchuSdk.recordEvent and only then passes the result to the callback. Social logins go through
 * AccountLoginRequest with a wrapping callback that records in the same way, except for
 * in-progress answers. The params map inherited from BaseRequest is shared by every request of
 * this instance.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import android.app.Activity;
import android.os.Build;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.plugin_lp_dianchu.DianchuCore;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.response.QuickGameBean;
import com.dc.angry.utils.common.EncryptUtils;

/**
 * The logins of the saved-accounts screen: with a saved account's tokens, with account and
 * password, or through a social service. Each login is kept before the screen hears of it.
 */
public class LoginModel extends BaseRequest<QuickGameBean> {
    public static final String PATH_ACCOUNT_LOGIN = "usercenter/client/AccountLogin";

    public LoginModel(ResultCallback<QuickGameBean> callback) {
        super(callback);
    }

    public void loginWithAccount(GameAccountBean account, String pageId) {
        // The saved account's type is logged with the behavior and becomes the login type recorded
        // on success.
        BehaviorTools.logRequestWithType(pageId, DianchuCore.PATH_VERIFY, "behavior_0100", account.getType());
        // The saved account's user name and account are recorded again with the new tokens, so the
        // stored entry keeps its display values.
        DianchuCore.verifyAccount(account).await(new LoginAwait(account.getType(), account.getUser_name(), account.getAccount()));
    }

    public void loginWithPassword(String account, String password, String pageId) {
        // params is shared, so it is cleared first to keep keys from an earlier request out of
        // this one.
        params.clear();
        params.put("account", account);
        // Only the MD5 hex digest of the password is sent, never the typed text.
        params.put("password", EncryptUtils.encryptMD5ToString(password));
        params.put("device_id", DianchuSdk.getInstance().getDcDeviceId());
        params.put("device_type", Build.MODEL);
        params.put("device_os", "android");
        BehaviorTools.logRequestAccount(pageId, PATH_ACCOUNT_LOGIN, "behavior_0100", account);
        // Password logins are recorded with type "1003", and the typed account serves as both the
        // user name and the account.
        DianchuSdk.getInstance().requestUserCenter(params, PATH_ACCOUNT_LOGIN).await(new LoginAwait("1003", account, account));
    }

    public void socialLogin(SocialLoginBean bean, ISocialLoginService service, Activity activity, String pageId) {
        new AccountLoginRequest(new ResultCallback<QuickGameBean>() {
            @Override
            public void accessSuccess(ResponseBean<QuickGameBean> response) {
                // flag 4 marks a social login still in progress, so nothing is recorded yet, but
                // the screen is still told.
                if (response.flag != 4) {
                    record(response.body, response.body.getData().getUserName(), response.body.getData().getAccount());
                }
                callback.accessSuccess(response);
            }

            @Override
            public void accessError(ErrorResponse error) {
                callback.accessError(error);
            }
        }, pageId).socialLogin(bean, service);
    }

    private static void record(QuickGameBean bean, String userName, String account) {
        QuickGameBean.DataEntity data = bean.getData();
        // The login type comes from bean.loginType, so callers set it before calling; the last
        // value is always an empty string here.
        DianchuSdk.getInstance().recordEvent(data.getUid(), data.getLonge_token(), data.getRefresh_token(),
                userName, bean.loginType, account, "");
    }

    /** Turns a login answer into the kept login and the screen's result. */
    private class LoginAwait extends ResponseCallback<ResultBean> {
        private final String loginType;
        private final String userName;
        private final String account;

        LoginAwait(String loginType, String userName, String account) {
            // Results go to the model's own callback, which the presenter wired to the screen.
            super(callback);
            this.loginType = loginType;
            this.userName = userName;
            this.account = account;
        }

        @Override
        public void onSuccess(ResultBean result) {
            QuickGameBean bean = fromJson(result.getBody(), QuickGameBean.class);
            // An unparsable body or one without data becomes error 889 with the "empty data"
            // string and the request path; nothing is recorded in that case.
            if (bean == null || bean.getData() == null) {
                ErrorResponse error = new ErrorResponse(889, result.getInfo(), R.string.sdk_getdata_empty);
                error.requestPath = result.httpPath;
                callback.accessError(error);
                return;
            }
            // This must precede record, which reads bean.loginType.
            bean.loginType = loginType;
            record(bean, userName, account);
            callback.accessSuccess(new ResponseBean<>(bean, result.httpPath));
        }
    }
}
