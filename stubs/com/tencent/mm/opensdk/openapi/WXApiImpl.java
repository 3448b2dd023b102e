// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): answers a sign-in request as the WeChat
// app would, by starting the app's <package>.wxapi.WXEntryActivity with the answer in the Intent.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.nio.charset.StandardCharsets;

final class WXApiImpl implements IWXAPI {

    private static final String EXTRA_APP_ID = "wx_standin_app_id";
    private static final String EXTRA_TYPE = "wx_standin_type";
    private static final String EXTRA_ERR_CODE = "wx_standin_err_code";
    private static final String EXTRA_ERR_STR = "wx_standin_err_str";
    private static final String EXTRA_CODE = "wx_standin_code";
    private static final String EXTRA_STATE = "wx_standin_state";

    private static final int ERR_AUTH_DENIED = -4;

    private final Context context;
    private final String appId;
    private volatile String registeredAppId;

    WXApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return isWXAppInstalled() && !TextUtils.isEmpty(appId);
    }

    @Override
    public boolean isWXAppInstalled() {
        return WXAPIFactory.isInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Only sign-in requests are answered here, and anything else, such as a share or a
        // payment, returns false; the real SDK passes such requests on to the WeChat app.
        if (!isWXAppInstalled() || context == null || TextUtils.isEmpty(registeredAppId)
                || !(req instanceof SendAuth.Req)) {
            return false;
        }
        SendAuth.Req auth = (SendAuth.Req) req;
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        intent.putExtra(EXTRA_APP_ID, registeredAppId);
        intent.putExtra(EXTRA_TYPE, auth.getType());
        if (TextUtils.isEmpty(auth.scope)) {
            intent.putExtra(EXTRA_ERR_CODE, ERR_AUTH_DENIED);
            intent.putExtra(EXTRA_ERR_STR, "scope is empty");
        } else {
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            // Real WeChat issues this code from its servers after the user agrees; this stub
            // builds it with makeCode at once, with no user step.
            intent.putExtra(EXTRA_CODE, makeCode(registeredAppId, auth.state));
        }
        intent.putExtra(EXTRA_STATE, auth.state);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)
                || !TextUtils.equals(appId, intent.getStringExtra(EXTRA_APP_ID))) {
            return false;
        }
        if (intent.getIntExtra(EXTRA_TYPE, 0) != ConstantsAPI.COMMAND_SENDAUTH) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_AUTH_DENIED);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.code = intent.getStringExtra(EXTRA_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(resp);
        return true;
    }

    /**
     * The auth code: URL-safe Base64 (no padding) of "appId:state", so whoever trades it for a token
     * can tell which app and which request it was given for.
     */
    private static String makeCode(String appId, String state) {
        String plain = appId + ":" + (state == null ? "" : state);
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
