/*
 * Runs the login flows against the user center: device login, social login and phone-token
 * registration. Each flow delivers a QuickGameBean through the inherited callback. Every flow
 * refills the shared params map, logs a behavior event and sends requestUserCenter. On the reply
 * it either reports error 889 for missing data, or sets response.flag (1 device, 4 interim social,
 * 3 phone) before accessSuccess. Social login runs in two stages: the service login supplies token
 * and uid, then doSocialLogin posts an interim flag-4 response, sends the request, and logs the
 * service out on both success and failure.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import android.os.Build;
import android.text.TextUtils;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.response.QuickGameBean;

import java.util.Map;

public class AccountLoginRequest extends BaseRequest<QuickGameBean> {
    /**
     * Passed to every behavior log call made by this request.
     */
    private final String gameId;

    public AccountLoginRequest(ResultCallback<QuickGameBean> callback, String gameId) {
        super(callback);
        this.gameId = gameId;
    }

    /**
     * 提交设备注册
     */
    public void quickLogin() {
        // The device id arrives asynchronously, and loginDevice runs as its callback, so params
        // are built only once the id is known.
        DianchuSdk.getInstance().fetchRegisterDeviceId(this::loginDevice);
    }

    private void loginDevice(final String deviceId) {
        params.clear();
        //设备唯一标识
        params.put("device_id", deviceId);
        //手机型号
        params.put("device_type", Build.MODEL);
        //操作系统
        params.put("device_os", "android");
        // Records the device id as the current account with login type "-2" before the request
        // goes out.
        DianchuSdk.getInstance().setAccount(deviceId, "-2");
        String path;
        // Mainland users go to RegisterTourist, others to LoginDevice. The chosen path is also
        // logged and stamped on both the error and success responses.
        if (DianchuSdk.getInstance().isChineseMainland()) {
            path = "usercenter/client/RegisterTourist";
        } else {
            path = "usercenter/client/LoginDevice";
        }
        BehaviorTools.logRequestOptionalAccount(gameId, path, "behavior_0100", "-2", deviceId);
        DianchuSdk.getInstance()
                .requestUserCenter(params, path)
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        ResponseBean<QuickGameBean> response = new ResponseBean<>();
                        QuickGameBean deviceBean = fromJson(bean.getBody(), QuickGameBean.class);
                        if (null == deviceBean || null == deviceBean.getData()) {
                            ErrorResponse error = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            error.requestPath = path;
                            callback.accessError(error);
                            return;
                        }
                        // loginType is forced to "-2", and the account is overwritten with the
                        // device id that was sent, whatever the body held.
                        deviceBean.loginType = "-2";
                        response.body = deviceBean;
                        // flag 1 marks the device result; the interim social response uses 4 and
                        // registerByPhone uses 3.
                        response.flag = 1;
                        deviceBean.getData().setAccount(deviceId);
                        response.requestPath = path;
                        callback.accessSuccess(response);
                    }
                });
    }

    /**
     * 社交账号登录
     *
     * @param socialLoginBean 社交账号登录参数
     */
    public void socialLogin(SocialLoginBean socialLoginBean, ISocialLoginService service) {
        if (service == null) return;
        // The current account is reset to empty under the social login type before the service
        // login starts.
        DianchuSdk.getInstance().setAccount("", socialLoginBean.loginType);
        BehaviorBean behaviorBean = new BehaviorBean(gameId, "", "business_jump", "behavior_1012");
        behaviorBean.loginAndPayType = socialLoginBean.loginType;
        BehaviorTools.processCurrent(behaviorBean);
        service.login(DianchuSdk.getInstance().getActivity())
                .await(new ResponseCallback<ISocialLoginService.UidAndToken>(callback) {
                    @Override
                    public void onSuccess(ISocialLoginService.UidAndToken uidAndToken) {
                        ISocialLoginService.UserInfo  userInfo = uidAndToken.getUserInfo();
                        // A null attach from the service keeps whatever attach the caller already
                        // put on socialLoginBean.
                        if (uidAndToken.attach != null)
                            socialLoginBean.attach = uidAndToken.attach;
                        // Saved on the bean so that doSocialLogin can later use it as the result's
                        // user name.
                        socialLoginBean.email = userInfo.getUserEmail();
                        params.clear();
                        params.put("social_token", uidAndToken.token);
                        params.put("social_uid", uidAndToken.uid);
                        params.put("attach", socialLoginBean.attach);
                        params.put("login_type_id", String.valueOf(socialLoginBean.loginType));
                        //设备唯一标识
                        params.put("device_id", DianchuSdk.getInstance().getDcDeviceId());
                        //手机型号
                        params.put("device_type", Build.MODEL);
                        //操作系统
                        params.put("device_os", "android");
                        BehaviorTools.logRequestWithType(gameId, "usercenter/client/SocialLogin", "behavior_0100", socialLoginBean.loginType);
                        // The params passed here are the same shared map just filled, not a copy.
                        doSocialLogin(params, socialLoginBean, service);
                    }
                });
    }

    private void doSocialLogin(Map<String, Object> params, final SocialLoginBean socialLoginBean
            , ISocialLoginService service) {
        // An empty flag-4 response goes out before the network call. The callback therefore sees
        // accessSuccess twice per social login: this interim one, then the final result (or an
        // error).
        ResponseBean<QuickGameBean> showBean = new ResponseBean<>();
        showBean.flag = 4;
        callback.accessSuccess(showBean);
        DianchuSdk.getInstance()
                .requestUserCenter(params, "usercenter/client/SocialLogin")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        // The service is logged out as soon as a reply arrives, before the body is
                        // checked, so the 889 error path also ends logged out.
                        service.logout(DianchuSdk.getInstance().getActivity());

                        ResponseBean<QuickGameBean> response = new ResponseBean<>();
                        QuickGameBean socialLoginBeanResult = fromJson(bean.getBody(), QuickGameBean.class);
                        if (null == socialLoginBeanResult || null == socialLoginBeanResult.getData()) {
                            ErrorResponse error = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            error.requestPath = "usercenter/client/SocialLogin";
                            callback.accessError(error);
                            return;
                        }
                        socialLoginBeanResult.loginType = socialLoginBean.loginType;
                        response.body = socialLoginBeanResult;
                        // A null or empty email becomes "" rather than null.
                        socialLoginBeanResult.getData().setUserName(TextUtils.isEmpty(socialLoginBean.email) ? "" : socialLoginBean.email);
                        response.requestPath = "usercenter/client/SocialLogin";
                        callback.accessSuccess(response);
                    }

                    @Override
                    public void onFailure() {
                        // Logs out on failure as well, so the social session is dropped whichever
                        // way the request ends.
                        service.logout(DianchuSdk.getInstance().getActivity());
                    }
                });
    }

    /**
     * 通过手机号 token 注册账号
     *
     * @param token 手机号认证 token
     */
    public void registerByPhone(String token) {
        // Sends an empty attach and logs type "1004". Unlike the other flows, the result gets no
        // loginType and no setAccount call.
        params.clear();
        params.put("phone_token", token);
        params.put("attach", "");
        //设备唯一标识
        params.put("device_id", DianchuSdk.getInstance().getDcDeviceId());
        //手机型号
        params.put("device_type", Build.MODEL);
        //操作系统
        params.put("device_os", "android");
        BehaviorTools.logRequestWithType(gameId, "usercenter/dcsdk/RegisterAliPhone", "behavior_0100", "1004");
        DianchuSdk.getInstance()
                .requestUserCenter(params, "usercenter/dcsdk/RegisterAliPhone")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        ResponseBean<QuickGameBean> response = new ResponseBean<>();
                        QuickGameBean deviceBean = fromJson(bean.getBody(), QuickGameBean.class);
                        if (null == deviceBean || null == deviceBean.getData()) {
                            ErrorResponse error = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            error.requestPath = "usercenter/dcsdk/RegisterAliPhone";
                            callback.accessError(error);
                            return;
                        }
                        response.body = deviceBean;
                        response.flag = 3;
                        response.requestPath = "usercenter/dcsdk/RegisterAliPhone";
                        callback.accessSuccess(response);
                    }
                });
    }
}
