/*
 * Runs a third-party login as one task chain: notify start, platform login on the current
 * activity, user-center sign-in over the gateway, store the user, then notify end. Subclasses
 * supply the platform's ISocialLoginService, the notification sender and the provider name. Errors
 * are mapped at each stage into LoginExFactory types. This lets callers tell a platform cancel
 * from a platform error, a gateway failure or a user-center refusal.
 */
package com.dc.angry.abstraction.impl.login;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.global.constants.CONST_SERVER;
import com.dc.angry.base.proxy.IUserStateListener;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;

/**
 * The SDK login of a third-party platform: signs in with the platform's social login service,
 * then at the user center with the social uid and token, and keeps the user as the game's user.
 * The user center answers {"code": 0, "msg": ..., "data": {uid, token, refresh_token, is_tourist}}.
 */
public abstract class BaseThirdLoginService implements ILoginService {

    /**
     * None of the six public service fields is assigned in this class, yet login, logout and the
     * listener call all read them, so all must be non-null before use.
     */
    public IAndroidService mAndroidService;
    public IUserService mUserService;
    public IDeviceService mDeviceService;
    public IGatewayService mGatewayService;
    public ILoginHelper mLoginHelper;
    public INotifyService mNotifyService;

    public abstract ISocialLoginService getSocialLoginService();

    /** The sender of the login notifications, one of INotifyService.Sender. */
    public abstract String getSender();

    /** The provider named in the user this login gives. */
    public abstract String getServiceProvider();

    /**
     * Notifies SOCIAL_LOGIN_START when it runs and SOCIAL_LOGIN_END when it ends. A cancel on the
     * platform gives LOGIN_THIRD_CANCEL, another platform error LOGIN_THIRD_ERROR.
     */
    @Override
    public ITask<UserInfo> login() {
        return Tasker.from(() -> {
                    mNotifyService.notify(INotifyService.SOCIAL_LOGIN_START, getSender(), null);
                    // A failure here is mapped by the doOnError right after it. A DcEx with the
                    // social_cancel code becomes LOGIN_THIRD_CANCEL, and anything else becomes
                    // LOGIN_THIRD_ERROR, each keeping the original as cause. The user-center step
                    // then never runs.
                    return getSocialLoginService().login(mAndroidService.getActivity());
                })
                .doOnError(e -> Tasker.error(isCancel(e) ? LoginExFactory.LOGIN_THIRD_CANCEL.create(e)
                        : LoginExFactory.LOGIN_THIRD_ERROR.create(e)))
                .taskMap(this::loginUserCenter)
                .map(user -> {
                    // Sent only after loginUserCenter has already passed the user to
                    // updateGameUserInfo.
                    mNotifyService.notify(INotifyService.SOCIAL_LOGIN_END, getSender(), null);
                    return user;
                })
                .doOnError(e -> {
                    // This handler follows taskMap, so it sees the already-mapped failures of both
                    // stages. It sends SOCIAL_LOGIN_END and passes the same error on unchanged.
                    // Without it, a failed login would leave SOCIAL_LOGIN_START unmatched.
                    mNotifyService.notify(INotifyService.SOCIAL_LOGIN_END, getSender(), null);
                    return Tasker.<UserInfo>error(e);
                })
                .toTask();
    }

    public static boolean isCancel(Throwable e) {
        // Throwables that are not a DcEx, and DcEx with any other code, count as errors, not
        // cancels.
        return e instanceof DcEx && ((DcEx) e).getCode() == CONST_ERROR.code_special.social_cancel;
    }

    private ITask<UserInfo> loginUserCenter(ISocialLoginService.UidAndToken social) {
        JSONObject body = new JSONObject();
        body.put("social_token", social.token);
        body.put("social_uid", social.uid);
        body.put("attach", social.attach);
        body.put("login_type_id", social.typeCode);
        body.put("device_id", mDeviceService.getDcDeviceId());
        body.put("device_type", Build.MODEL);
        body.put("device_os", "android");
        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        // The V4 user-center path is chosen per call from the login helper; the HTTP path is the
        // same for both.
        info.servicePath = mLoginHelper.isV4UserCenter() ? CONST_SERVER.gwPath.S_PATH_UCENTER_V4 : CONST_SERVER.gwPath.S_PATH_UCENTER;
        info.httpPath = CONST_SERVER.gwPath.H_PATH_LOGINV4_SOCIAL;
        info.setBody(body.toJSONString());
        // A transport failure is wrapped as LOGIN_GATEWAY_ERROR. The answer body is parsed only
        // when the gateway call itself succeeds.
        return Tasker.from(mGatewayService.distribute(info))
                .doOnError(e -> Tasker.error(LoginExFactory.LOGIN_GATEWAY_ERROR.create(e)))
                .map(respond -> {
                    JSONObject answer = JSON.parseObject(respond.body);
                    int code = answer.getIntValue("code");
                    // Any non-zero code is a refusal, and the server's code and msg become the
                    // error's sub code and sub message. Example: {"code": 1001, "msg": "bad
                    // token"} fails with LOGIN_UCENTER_ERROR and sub code 1001.
                    if (code != 0) {
                        throw LoginExFactory.LOGIN_UCENTER_ERROR.create(null, code, answer.getString("msg"));
                    }
                    JSONObject data = answer.getJSONObject("data");
                    UserInfo user = new UserInfo(data.getString("uid"), data.getString("token"),
                            data.getBooleanValue("is_tourist"), getServiceProvider(), data.getString("refresh_token"));
                    // The user is stored before being returned, so the game user is already set
                    // when the end notification goes out.
                    mUserService.updateGameUserInfo(user);
                    return user;
                })
                .toTask();
    }

    @Override
    public void logout() {
        // The platform session is closed before the SDK user is cleared.
        getSocialLoginService().logout(mAndroidService.getActivity());
        mUserService.userLogout();
    }

    @Override
    public Action0 registerUserStateListener(IUserStateListener listener) {
        // Registration is left to the platform's social login service, and the Action0 it gives is
        // returned as is.
        return getSocialLoginService().registerUserStateListener(listener);
    }
}
