/*
 * Holds the outcome of an SDK request: its path, result and plugin codes, a string resource id to
 * show, and raw info and body strings. setCode records a server code and maps it to a resId. Codes
 * with no case leave resId unchanged, which is 0 on a new bean. Two code groups also have side
 * effects: token codes change the login state and may log out, and 389 either marks the result for
 * a NoticeDialog or posts one directly. The negative markers -3 and -4 are what
 * BaseDialog.accessError branches on.
 */
package com.dc.angry.plugin_lp_dianchu.bean;

import android.text.TextUtils;

import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.DianchuCore;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.db.AppDatabase;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.floating.NoticeDialog;
import com.dc.angry.plugin_lp_dianchu.controller.LoginController;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.utils.log.Agl;

public class ResultBean {
    public String httpPath;
    public int angrySDkCode;
    private int pluginCode;
    private int code;
    private int resId;
    private String info;
    private String body;

    /**
     * The code stays 0 here until setCode is called.
     */
    public ResultBean(String info,String body) {
        this.info = info;
        this.body = body;
    }
    public ResultBean(int code) {
        this.code = code;

    }

    public int getCode() {
        return code;
    }

    public int getPluginCode() {
        return pluginCode;
    }

    public void setPluginCode(Integer code) {
        // A null plugin code is stored as 0. BaseDialog.accessError treats a pluginCode of 0 as
        // log-only in its fallback branch.
        this.pluginCode = code == null? 0: code;

    }

    /**
     * isLogin tells whether the code came from the login flow, which only changes the
     * token-invalid handling below.
     */
    public void setCode(int code, boolean isLogin) {
        this.code = code;
        switch (code) {
            case 310:
                resId = R.string.sdk_phone_tips;
                break;
            case 502:
                resId = R.string.sdk_id_verification_failed;
                break;
            case 318:
            case 328:
                resId = R.string.sdk_user_not_bind_phone;
                break;
            case 341:
            case 343:
            case 344:
            case 345:
            case 346:
            case 347:
                // token失效：非登录流程时清除当前账号并退出
                resId = R.string.sdk_error_token_invalid;
                // The login state is set to 4 for every token code, but the stored account is
                // marked deleted and logout runs only outside the login flow.
                LoginController.loginState = 4;
                Agl.i("sampleSDK>>>: token is error: code: " + code);
                if (!isLogin) {
                    String guest = DianchuSdk.getInstance().getExtra();
                    // Only a non-empty value from getExtra is looked up as a uid in the account
                    // table before the delete flag is written back.
                    if (!TextUtils.isEmpty(guest)) {
                        GameAccountBean gameAccount = AppDatabase.getInstance().getAccountDao().getAccountToUid(guest);
                        gameAccount.setDelete(true);
                        AppDatabase.getInstance().getAccountDao().updateAccount(gameAccount);
                    }
                    // The result notification goes out before DianchuCore.logout() runs.
                    DianchuSdk.getInstance().notifyResult(1);
                    DianchuCore.logout();
                }
                break;
            case 304:
            case 305:
            case 306:
                resId = R.string.sdk_account_no_find;
                break;
            case 321:
                resId = R.string.sdk_account_register_tips1;
                break;

            case 307:
            case 309:
                resId = R.string.sdk_password_error;
                break;

            case 320:
                resId = R.string.sdk_account_update_password_err_tips2;
                break;
            case 322:
            case 324:
                resId = R.string.sdk_phone_bind_failed;
                break;
            case 326:
                resId = R.string.sdk_resest_password_failed;
                break;
            case 401:
            case 403:
            case 404:
            case 405:
                resId = R.string.sdk_code_error;
                break;
            case 402:
            case 406:
                resId = R.string.sdk_send_code_failed;
                break;
            case 384:
            case 385:
            case 386:
            case 387:
            case 388:
                resId = R.string.sdk_account_is_disable;
                break;
            case 389:
                {
                    // While loginState is non-zero, the result carries -3 so that accessError
                    // opens the NoticeDialog, and the state becomes 2. Otherwise the dialog is
                    // posted directly on the main handler and resId keeps its previous value.
                    if (LoginController.loginState != 0) {
                        resId = -3;
                        LoginController.loginState = 2;
                        break;
                    }
                    DianchuSdk.getInstance().getMainHandler().post(() -> {
                        ProcessManager.getInstance().showDialog(new NoticeDialog());
                    });


                }
                break;

            case 315:
                resId = R.string.sdk_account_update_password_err_tips1;
                break;
            case 319:
                resId = R.string.sdk_bind_phone_error;
                break;

            case 361:
                resId = R.string.sdk_social_account_is_notfind;
                break;

            case 362:
            case 363:
                resId = R.string.sdk_account_bind_same_social;
                break;

            case 325:
                resId = R.string.sdk_account_is_binded_social;
                break;

            case 409:
                resId = R.string.sdk_addication_failed;
                break;

            case 348:
                resId = R.string.sdk_third_server_error;
                break;

            case 501:
                resId = R.string.sdk_id_num_error;
                break;

            case 504:
                resId = R.string.sdk_is_verifification;
                break;

            case 506:
                resId =R.string.sdk_verification_num;
                break;
            // Case labels must be distinct compile-time constants, so these CONST_ERROR values
            // cannot equal any literal code handled in this switch.
            case CONST_ERROR.code_common.common_trying_too_often_error:
                resId =R.string.sdk_verification_num;
                break;
            case 104:
                resId = R.string.sdk_trying_too_often_tips;
                break;
            case 301:
            case 302:
                resId = R.string.sdk_username_error;
                break;
            case 303:
                resId = R.string.sdk_username_error_1;
                break;
            case CONST_ERROR.code_main.gateway_connect_failed:
            case CONST_ERROR.code_main.gateway_request_failed:
            case CONST_ERROR.code_main.gateway_respond_error:
                // Gateway failures map to -4, which accessError shows as a third-party-server
                // message together with the numeric tips.
                resId = -4;
                break;

        }
    }


    public int getResId() {
        return resId;
    }

    /**
     * Lets callers set a resource id or marker directly without going through the mapping in
     * setCode.
     */
    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
