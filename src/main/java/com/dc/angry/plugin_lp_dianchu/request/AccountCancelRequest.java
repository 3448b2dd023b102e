/*
 * Sends cancellation requests to the user center in two ways: by device login id, or by a token
 * from a social login service. Each reply is turned into a WithdrawlCancelBean and handed to the
 * inherited callback. Both paths refill the shared params map and call requestUserCenter. Their
 * success handlers either report error 889 when the body has no data, or store the returned uid
 * and tokens through recordEvent before passing the response on. The social path first logs a
 * business_jump behavior event, then runs the service login and chains the cancel request onto it
 * with taskMap.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import android.os.Build;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.response.WithdrawlCancelBean;

public class AccountCancelRequest extends BaseRequest<WithdrawlCancelBean> {
    /**
     * Set by requestSocialCancel from the social user info. The device path never touches it, so
     * it keeps its last value (initially null).
     */
    public String email;

    public AccountCancelRequest(ResultCallback<WithdrawlCancelBean> callback) {
        super(callback);
    }

    public void cancelAccount(int loginType) {
        // params is state shared through BaseRequest, so it is cleared first to keep keys from an
        // earlier call on this instance out of this request.
        params.clear();
        // The login id is read once for setAccount; device_id below reads getDeviceLoginId again.
        String account = DianchuSdk.getInstance().getDeviceLoginId();
        params.put("device_id", DianchuSdk.getInstance().getDeviceLoginId());
        params.put("device_type", Build.MODEL);
        params.put("device_os", "android");
        // The device id becomes the current account under login type "-2", the same type passed to
        // recordEvent on success.
        DianchuSdk.getInstance().setAccount(account, "-2");
        DianchuSdk.getInstance()
                .requestUserCenter(params, "usercenter/dcsdk/GameCancelCancellationByDevice")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        ResponseBean<WithdrawlCancelBean> response = new ResponseBean<>();
                        WithdrawlCancelBean cancelBean = fromJson(bean.getBody(), WithdrawlCancelBean.class);
                        // If the body does not parse or has no data, the result is error 889 with
                        // the server info and the empty-data string resource. Nothing is recorded
                        // and accessSuccess is not called.
                        if (null == cancelBean || null == cancelBean.getData()) {
                            ErrorResponse error = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            error.requestPath = bean.httpPath;
                            callback.accessError(error);
                            return;
                        }
                        WithdrawlCancelBean.DataEntity data = cancelBean.getData();
                        // The caller's loginType goes both onto the bean and into response.flag.
                        cancelBean.loginType = loginType;
                        response.body = cancelBean;
                        response.flag = loginType;
                        // The uid is passed twice here with type "-2"; the social path passes ""
                        // and the current account type instead.
                        DianchuSdk.getInstance().recordEvent(data.getUid(), 
                                data.getLonge_token(), data.getRefresh_token(), data.getUid(), "-2");
                        response.requestPath = bean.httpPath;
                        callback.accessSuccess(response);
                    }
                });
    }

    public void cancelAccountBySocial(ISocialLoginService service, String gameId) {
        // A null service returns silently and the callback is never invoked.
        if (service == null) return;
        BehaviorBean behaviorBean = new BehaviorBean(gameId, "", "business_jump", "behavior_1012");
        behaviorBean.loginAndPayType = DianchuSdk.getInstance().getAccountType();
        BehaviorTools.processCurrent(behaviorBean);
        // The social login task must finish first; its UidAndToken feeds requestSocialCancel, and
        // the ITask it returns is what the ResponseCallback awaits.
        Tasker.from(service.login(DianchuSdk.getInstance().getActivity()))
                .taskMap(uidAndToken -> requestSocialCancel(gameId, behaviorBean, uidAndToken))
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        ResponseBean<WithdrawlCancelBean> response = new ResponseBean<>();
                        WithdrawlCancelBean cancelBean = fromJson(bean.getBody(), WithdrawlCancelBean.class);
                        if (null == cancelBean || null == cancelBean.getData()) {
                            ErrorResponse error = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            error.requestPath = bean.httpPath;
                            callback.accessError(error);
                            return;
                        }
                        WithdrawlCancelBean.DataEntity data = cancelBean.getData();
                        // Unlike the device path, no loginType or flag is set on this response.
                        response.body = cancelBean;
                        response.requestPath = bean.httpPath;
                        DianchuSdk.getInstance().recordEvent(data.getUid(), 
                                data.getLonge_token(), data.getRefresh_token(), "", DianchuSdk.getInstance().getAccountType());
                        callback.accessSuccess(response);
                    }
                });

    }

    /**
     * Fills params from the social token, uid and attach plus the current account type, stores the
     * user's email, and logs behavior_0100 under the same type as the earlier business_jump event.
     * It then returns the pending request task.
     */
    private ITask requestSocialCancel(String gameId, BehaviorBean behaviorBean, ISocialLoginService.UidAndToken uidAndToken) {
        params.clear();
        params.put("social_token", uidAndToken.token);
        params.put("social_uid", uidAndToken.uid);
        params.put("attach", uidAndToken.attach);
        params.put("login_type_id", DianchuSdk.getInstance().getAccountType());
        // Uses getDcDeviceId, not the device login id that cancelAccount sends.
        params.put("device_id", DianchuSdk.getInstance().getDcDeviceId());
        params.put("device_type", Build.MODEL);
        params.put("device_os", "android");
        this.email = uidAndToken.getUserInfo().getUserEmail();
        BehaviorTools.logRequestWithType(gameId, "usercenter/dcsdk/GameCancelCancellationBySocial", "behavior_0100", behaviorBean.loginAndPayType);
        return DianchuSdk.getInstance().requestUserCenter(params, "usercenter/dcsdk/GameCancelCancellationBySocial");
    }
}
