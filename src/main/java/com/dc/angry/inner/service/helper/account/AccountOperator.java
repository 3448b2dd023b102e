/*
 * Base for one user center: a subclass supplies servicePath, and each public account call builds a
 * JSON body, posts it through request to an endpoint under that path and maps the answer's data
 * into its result. inject must run first, because the calls read the four service fields it fills.
 * Logins store the returned user through keepUser, and calls that act on the signed-in account
 * start their body from withToken, which reads that stored user. done and list shape the answers
 * that carry no object.
 */
package com.dc.angry.inner.service.helper.account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.impl.login.BaseThirdLoginService;
import com.dc.angry.api.bean.service.login.UserInfoData;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.global.constants.CONST_SERVER;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_lp_dianchu.utils.DataCrypto;
import com.dc.angry.utils.common.EncryptUtils;

import java.util.List;

/**
 * The account calls of IAccountService, sent to the user center through the SDK gateway. A user
 * center answers {"code": 0, "msg": ..., "data": {...}}; a code other than 0 is its error. Emails
 * go encrypted (DataCrypto) and passwords as their MD5, as the account UI sends them.
 */
public abstract class AccountOperator {

    /**
     * All four are null until inject runs; nothing else in this class sets them.
     */
    protected IGatewayService mGatewayService;
    protected IUserService mUserService;
    protected IDeviceService mDeviceService;
    protected IAndroidService mAndroidService;

    /** The gateway service path of this user center. */
    protected abstract String servicePath();

    /**
     * Looks up each service through ServiceFinderProxy once; later calls reuse these references.
     */
    public void inject() {
        mGatewayService = ServiceFinderProxy.findService(IGatewayService.class);
        mUserService = ServiceFinderProxy.findService(IUserService.class);
        mDeviceService = ServiceFinderProxy.findService(IDeviceService.class);
        mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
    }

    /**
     * Posts body to httpPath of the user center and gives the answer's data, or the error named
     * by failure.
     */
    protected ITask<JSONObject> request(String httpPath, JSONObject body, IAccountService.AccountExFactory failure) {
        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        // The subclass's path routes the request, and httpPath chooses the endpoint within it.
        info.servicePath = servicePath();
        info.httpPath = httpPath;
        info.setBody(body.toJSONString());
        // A failure of the gateway call is reported as ACCOUNT_GATEWAY_ERROR, with the original as
        // its cause.
        return Tasker.from(mGatewayService.distribute(info))
                .doOnError(e -> Tasker.error(IAccountService.AccountExFactory.ACCOUNT_GATEWAY_ERROR.create(e)))
                .map(respond -> {
                    JSONObject answer = JSON.parseObject(respond.body);
                    // getIntValue reads a missing code as 0, so such an answer is taken as
                    // success.
                    int code = answer.getIntValue("code");
                    if (code != 0) {
                        // The caller's factory names the error, which carries the user center's
                        // code and msg but no cause.
                        throw failure.create(null, code, answer.getString("msg"));
                    }
                    JSONObject data = answer.getJSONObject("data");
                    // Missing data becomes an empty object, so done, list and the mapping steps
                    // never see null.
                    return data == null ? new JSONObject() : data;
                })
                .toTask();
    }

    private JSONObject withToken() {
        JSONObject body = new JSONObject();
        // With no signed-in user, uid and token go as empty strings, and the user center rather
        // than this code rejects the call.
        ILoginService.UserInfo user = mUserService.getGameUserInfo();
        body.put("uid", user == null ? "" : user.getUid());
        body.put("token", user == null ? "" : user.getToken());
        return body;
    }

    /** The user of a login answer, kept as the game's user. */
    private ILoginService.UserInfo keepUser(JSONObject data) {
        // The new user replaces the game user held by IUserService, so later withToken bodies
        // carry its token.
        ILoginService.UserInfo user = new ILoginService.UserInfo(data.getString("uid"), data.getString("token"),
                data.getBooleanValue("is_tourist"), servicePath(), data.getString("refresh_token"));
        mUserService.updateGameUserInfo(user);
        return user;
    }

    private ITask<ILoginService.UserInfo> fastLogin() {
        ILoginService.UserInfo user = mUserService.getGameUserInfo();
        // Without a stored user or refresh token, the task fails at once with
        // ACCOUNT_REFRESH_TOKEN_INVALID and nothing is sent.
        if (user == null || user.getRefreshToken() == null) {
            return Tasker.error(IAccountService.AccountExFactory.ACCOUNT_REFRESH_TOKEN_INVALID.create());
        }
        JSONObject body = new JSONObject();
        body.put("refresh_token", user.getRefreshToken());
        body.put("device_id", mDeviceService.getDcDeviceId());
        // A rejected refresh token or any other user-center error also gives
        // ACCOUNT_REFRESH_TOKEN_INVALID; on success the stored user is replaced.
        return Tasker.from(request(CONST_SERVER.gwPath.H_PATH_LOGINV4_QUICK_LOGIN, body,
                IAccountService.AccountExFactory.ACCOUNT_REFRESH_TOKEN_INVALID)).map(this::keepUser).toTask();
    }

    /**
     * Token login and token refresh send the same quick-login request.
     */
    public ITask<ILoginService.UserInfo> tokenLogin() {
        return fastLogin();
    }

    public ITask<ILoginService.UserInfo> refreshUserToken() {
        return fastLogin();
    }

    public ITask<AngryVoid> getCaptchaFromEmail(String email, int purpose) {
        JSONObject body = new JSONObject();
        // The email goes encrypted, purpose is passed through as captcha_type, and the answer's
        // data is dropped.
        body.put("source", DataCrypto.encryptData(email));
        body.put("captcha_type", purpose);
        return done(request("usercenter/client/GenerateWSYEmailCaptcha", body,
                IAccountService.AccountExFactory.ACCOUNT_EMAIL_VERITY_CODE_ERROR));
    }

    public ITask<ILoginService.UserInfo> registerAccountFromEmail(String email, String captcha, String password, String platform, String deviceId) {
        JSONObject body = new JSONObject();
        body.put("email", DataCrypto.encryptData(email));
        // The password goes as its MD5 string, and the device id is the caller's rather than the
        // device service's.
        body.put("password", EncryptUtils.encryptMD5ToString(password));
        body.put("captcha", captcha);
        body.put("platform", platform);
        body.put("device_id", deviceId);
        // A successful registration signs the new account in by storing it as the game user.
        return Tasker.from(request("usercenter/client/EmailRegister", body,
                IAccountService.AccountExFactory.ACCOUNT_UCENTER_ERROR)).map(this::keepUser).toTask();
    }

    public ITask<ILoginService.UserInfo> emailLogin(String email, String password) {
        JSONObject body = new JSONObject();
        body.put("email", DataCrypto.encryptData(email));
        body.put("password", EncryptUtils.encryptMD5ToString(password));
        // Unlike registration, this call takes the device id from the device service.
        body.put("device_id", mDeviceService.getDcDeviceId());
        return Tasker.from(request("usercenter/client/EmailLogin", body,
                IAccountService.AccountExFactory.ACCOUNT_UCENTER_ERROR)).map(this::keepUser).toTask();
    }

    public ITask<AngryVoid> accountBindEmail(String email, String captcha) {
        // Binds the email to the signed-in account, whose uid and token withToken adds.
        JSONObject body = withToken();
        body.put("email", DataCrypto.encryptData(email));
        body.put("captcha", captcha);
        body.put("device_id", mDeviceService.getDcDeviceId());
        return done(request("usercenter/client/EmailBind", body, IAccountService.AccountExFactory.ACCOUNT_EMAIL_BIND_ERROR));
    }

    /** The old email's captcha is checked before, by checkOldMailCaptcha; captcha is the new email's. */
    public ITask<AngryVoid> changeBindEmail(String oldEmail, String newEmail, String captcha, String password) {
        // Both emails go encrypted and the password as its MD5, alongside the signed-in user's uid
        // and token.
        JSONObject body = withToken();
        body.put("old_email", DataCrypto.encryptData(oldEmail));
        body.put("new_email", DataCrypto.encryptData(newEmail));
        body.put("captcha", captcha);
        body.put("password", EncryptUtils.encryptMD5ToString(password));
        return done(request("usercenter/client/EmailChange", body, IAccountService.AccountExFactory.ACCOUNT_CHANGE_EMAIL_ERROR));
    }

    public ITask<AngryVoid> resetPasswordByEmail(String email, String captcha, String newPassword, int captchaPurpose) {
        JSONObject body = new JSONObject();
        body.put("email", DataCrypto.encryptData(email));
        body.put("captcha", captcha);
        body.put("new_password", EncryptUtils.encryptMD5ToString(newPassword));
        // Needs no signed-in user, because the email and captcha identify the account.
        body.put("purpose", captchaPurpose);
        return done(request("usercenter/client/ResetPasswordByEmail", body, IAccountService.AccountExFactory.ACCOUNT_RESET_PW_ERROR));
    }

    public ITask<List<String>> getEmailListByDeviceId(String deviceId) {
        JSONObject body = new JSONObject();
        // The device id goes as given, unencrypted, and the result is the answer's list field.
        body.put("device_id", deviceId);
        return list(request("usercenter/client/EmailListByDevice", body, IAccountService.AccountExFactory.ACCOUNT_GET_BIND_LIST_ERROR));
    }

    public ITask<Boolean> checkEmailIsBind(String email) {
        JSONObject body = new JSONObject();
        body.put("email", DataCrypto.encryptData(email));
        // The result is the answer's is_bind flag, which reads as false when it is missing.
        return Tasker.from(request("usercenter/client/EmailIsBind", body, IAccountService.AccountExFactory.ACCOUNT_CHECK_EMAIL_ISBIND_ERROR))
                .map(data -> data.getBooleanValue("is_bind")).toTask();
    }

    public ITask<AngryVoid> checkOldMailCaptcha(String oldEmail, String oldCaptcha) {
        JSONObject body = withToken();
        // The old address goes under the key email here, whereas changeBindEmail sends it as
        // old_email.
        body.put("email", DataCrypto.encryptData(oldEmail));
        body.put("captcha", oldCaptcha);
        return done(request("usercenter/client/EmailCheckCaptcha", body, IAccountService.AccountExFactory.ACCOUNT_CHECK_OLDMAIL_ERROR));
    }

    public ITask<UserInfoData> queryUserInfo() {
        // fastjson maps the whole data object onto UserInfoData.
        return Tasker.from(request("usercenter/client/UserInfo", withToken(), IAccountService.AccountExFactory.ACCOUNT_GET_USERINFO_ERROR))
                .map(data -> data.toJavaObject(UserInfoData.class)).toTask();
    }

    /**
     * Signs in on the platform's social login service and binds that social account to the user.
     * A cancel there gives ACCOUNT_THIRD_CANCEL, another error ACCOUNT_THIRD_ERROR.
     */
    public ITask<AngryVoid> bind(String platform) {
        // The social login service is looked up by the platform name given; if none is registered
        // under it, the task fails at once with ACCOUNT_PLATFORM_NOT_FOUND.
        ISocialLoginService social = ServiceFinderProxy.findService(ISocialLoginService.class, platform);
        if (social == null) {
            return Tasker.error(IAccountService.AccountExFactory.ACCOUNT_PLATFORM_NOT_FOUND.create());
        }
        // The social sign-in runs on the current activity from the Android service, and its errors
        // are sorted into cancel and other before the bind request is built.
        return Tasker.from(() -> social.login(mAndroidService.getActivity()))
                .doOnError(e -> Tasker.error(BaseThirdLoginService.isCancel(e) ? IAccountService.AccountExFactory.ACCOUNT_THIRD_CANCEL.create(e)
                        : IAccountService.AccountExFactory.ACCOUNT_THIRD_ERROR.create(e)))
                .taskMap(account -> {
                    JSONObject body = withToken();
                    // The social account's token, uid, attach and type code go alongside the
                    // signed-in user's uid and token.
                    body.put("social_token", account.token);
                    body.put("social_uid", account.uid);
                    body.put("attach", account.attach);
                    body.put("login_type_id", account.typeCode);
                    // The bind answer is reduced to AngryVoid, and a rejection there is an
                    // ACCOUNT_UCENTER_ERROR.
                    return done(request(CONST_SERVER.gwPath.H_PATH_LOGINV4_BIND, body, IAccountService.AccountExFactory.ACCOUNT_UCENTER_ERROR));
                })
                .toTask();
    }

    public ITask<List<String>> getBindingList() {
        // The bound platforms come from the answer's list field and are empty when it is absent.
        return list(request(CONST_SERVER.gwPath.H_PATH_LOGINV4_GET_BIND_LIST, withToken(),
                IAccountService.AccountExFactory.ACCOUNT_GET_BIND_LIST_ERROR));
    }

    public ITask<AngryVoid> unregisterAccount() {
        // Acts on the signed-in user and drops the answer's data.
        return done(request("usercenter/client/Unregister", withToken(), IAccountService.AccountExFactory.ACCOUNT_UCENTER_ERROR));
    }

    public ITask<AngryVoid> revokeUnregisterAccount() {
        // A refusal here is reported as ACCOUNT_NOT_UNREGISTER.
        return done(request("usercenter/client/RevokeUnregister", withToken(), IAccountService.AccountExFactory.ACCOUNT_NOT_UNREGISTER));
    }

    private static ITask<AngryVoid> done(ITask<JSONObject> task) {
        // Turns any successful answer into AngryVoid.instance.
        return Tasker.from(task).map(data -> AngryVoid.instance).toTask();
    }

    private static ITask<List<String>> list(ITask<JSONObject> task) {
        return Tasker.from(task).map(data -> {
            JSONArray array = data.getJSONArray("list");
            // A missing list gives an empty ArrayList rather than null; fastjson converts the
            // elements to strings.
            return array == null ? new java.util.ArrayList<String>() : array.toJavaList(String.class);
        }).toTask();
    }
}
