/*
 * Receives the WeChat SDK's results for pay and login requests. onCreate and onNewIntent pass the
 * launching intent to the IWXAPI from WechatThirdApi, which calls back onReq or onResp. onResp
 * routes by response type and then finishes the activity. Each handler pops its listener from
 * WechatThirdApi, so a listener gets at most one result, and a response with no registered
 * listener is dropped. A successful login's code is traded for a token over INetService, and that
 * answer reaches the listener after the activity has finished.
 */
package com.dc.angry.plugin_lp_wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.api.service.internal.IThirdSdkService;
import com.dc.angry.base.global.GlobalDefined;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_lp_wechat.core.LoginListener;
import com.dc.angry.plugin_lp_wechat.core.PayListener;
import com.dc.angry.plugin_lp_wechat.core.WechatThirdApi;
import com.dc.angry.utils.log.Agl;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class AngryWxEntryActivity extends Activity implements IWXAPIEventHandler {

    private WechatThirdApi mThirdApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalDefined.code.INTOWEIXINPAYUIFLAG = 1;
        getWechatThirdApi().getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when the activity is reused
        // instead of recreated.
        setIntent(intent);
        getWechatThirdApi().getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Agl.d("AngryWxEntryActivity onReq openId = %s, errMsg = %s", req.openId, req.transaction);
    }

    @Override
    public void onResp(BaseResp resp) {
        Agl.d("AngryWxEntryActivity onResp errCode = %d, errMsg = %s, type = %d", resp.errCode, resp.errStr, resp.getType());
        int respType = resp.getType();
        switch (respType) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                processPayEvent(resp);
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                processLoginEvent(resp);
                break;
            default:
                Agl.d("process not found!");
        }

        // finish runs right after dispatch, so the activity never stays open; the asynchronous
        // login callbacks hold only the listener and the response.
        finish();
    }

    private void processPayEvent(BaseResp resp) {
        // Popping empties the slot, so a repeated response cannot reach the same listener twice.
        PayListener payListener = getWechatThirdApi().popPayListener();
        if (payListener == null) {
            return;
        }

        // Only ERR_OK counts as paid and only ERR_USER_CANCEL as a cancel; every other code,
        // including ones not named here, goes to onFailure with WeChat's code and text.
        switch (resp.errCode) {
            default:
                payListener.onFailure(resp.errCode, resp.errStr);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                payListener.onCancel(resp.errCode);
                break;
            case BaseResp.ErrCode.ERR_OK:
                payListener.onSuccess();
                break;
        }
    }


    private void processLoginEvent(BaseResp resp) {
        LoginListener loginListener = getWechatThirdApi().popLoginListener();
        if (loginListener == null) {
            return;
        }

        switch (resp.errCode) {
            default:
                loginListener.onFailure(null, resp.errCode, resp.errStr);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                loginListener.onCancel(resp.errCode);
                break;
            case BaseResp.ErrCode.ERR_OK: {
                // The cast holds because only COMMAND_SENDAUTH responses reach this method.
                String code = ((SendAuth.Resp) resp).code;

                // The one-time code, app id and app secret form the authorization_code exchange
                // URL, whose answer body is parsed as JSON below.
                String loginUrl = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                        getWechatThirdApi().getAppId(), getWechatThirdApi().getAppSecret(), code);

                INetService netService = ServiceFinderProxy.findService(INetService.class);
                // Without a network service the login fails at once with login_network_error
                // instead of waiting.
                if (netService == null) {
                    loginListener.onFailure(null, CONST_ERROR.code_sub.login_network_error, "netService not found, do you have included the net plugin?");
                    return;
                }

                INetService.HttpRequestInfo httpRequestInfo = new INetService.HttpRequestInfo();
                httpRequestInfo.url = loginUrl;
                netService.httpGet(httpRequestInfo).await(new Tasker.StubAwait<INetService.HttpReturnInfo>() {
                    @Override
                    public void onSuccess(INetService.HttpReturnInfo httpReturnInfo) {
                        parseResponse(httpReturnInfo);
                    }

                    void parseResponse(INetService.HttpReturnInfo httpReturnInfo) {
                        Throwable err = null;
                        // Anything thrown by parsing, by put or by onSuccess itself is caught and
                        // reported once as a parse failure; the return skips that report on the
                        // normal path.
                        try {
                            JSONObject jsonData = new JSONObject(httpReturnInfo.body);
                            // The token answer carries no state: the one WeChat sent back is passed on.
                            jsonData.put("state", ((SendAuth.Resp) resp).state);
                            loginListener.onSuccess(jsonData);
                            return;
                        } catch (Throwable e) {
                            err = e;
                        }
                        loginListener.onFailure(err, CONST_ERROR.code_sub.login_network_error, "parse wechat server data failed");
                    }

                    @Override
                    public void onError(Throwable err) {
                        // Transport errors use the same login_network_error code as parse errors,
                        // and only the message tells them apart.
                        loginListener.onFailure(err, CONST_ERROR.code_sub.login_network_error, "get token from wechat server failed!");
                    }
                });
            }

            break;
        }
    }


    /**
     * Looks up the IThirdSdkService registered under "weixin" on first use, passes it through
     * revertService and caches the result for the activity's lifetime; a null result is not kept,
     * so the lookup runs again on the next call.
     */
    private WechatThirdApi getWechatThirdApi() {
        if (mThirdApi == null) {
            IThirdSdkService thirdSdkService = ServiceFinderProxy.findService(IThirdSdkService.class, "weixin");
            mThirdApi = ServiceFinderProxy.revertService(thirdSdkService);
        }

        return mThirdApi;
    }
}
