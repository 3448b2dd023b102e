/*
 * Declares the account operations (token login, token refresh, third-party binding, email
 * registration and login, deactivation and its reversal, email captcha, password reset and email
 * binding, user info query), each returning an ITask that delivers its result later. Failures are
 * described by AccountExFactory, where each constant pairs an error code from
 * CONST_ERROR.code_main with a fixed message and builds AccountEx instances from them. AccountInfo
 * and BindInfo are plain public-field holders for credentials and third-party binding data.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.bean.service.login.UserInfoData;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IAccountService {
    // 账号登陆
    ITask<ILoginService.UserInfo> tokenLogin();

    //账号刷新
    ITask<ILoginService.UserInfo> refreshUserToken();

    //第三方账号绑定
    ITask<AngryVoid> bind(String platform);

    //查询已绑定账号列表
    ITask<List<String>> getBindingList();

    //注册
    ITask<ILoginService.UserInfo> registerAccountFromEmail(String email, String verifyCode, String pw, String platform, String deviceID);


    //邮箱登陆
    ITask<ILoginService.UserInfo> emailLogin(String email, String pw);

    //注销账号
    ITask<AngryVoid> unregisterAccount();

    //撤销注销账号
    ITask<AngryVoid> revokeUnregisterAccount();

    // ===============以下基于email服务================

    //获取邮箱验证码
    ITask<AngryVoid> getCaptchaFromEmail(String email, int type);

    //通过邮箱重置密码
    ITask<AngryVoid> resetPasswordByEmail(String email, String verifyCode, String newPW, int mode);

    //验证旧邮箱
    ITask<AngryVoid> checkOldMailCaptcha(String email, String verifyCode);

    //绑定邮箱
    ITask<AngryVoid> accountBindEmail(String email, String verifyCode);

    //修改绑定邮箱
    ITask<AngryVoid> changeBindEmail(String oldEmail, String newEmail, String code, String password);

    //获取绑定邮箱列表
    ITask<List<String>> getEmailListByDeviceId(String deviceId);

    //检查邮箱是否绑定
    ITask<Boolean> checkEmailIsBind(String email);

    //获取用户信息
    ITask<UserInfoData> queryUserInfo();

    //==============Ex定义===========================

    enum AccountExFactory implements IExFactory<AccountEx> {

        //标准错误码
        ACCOUNT_NOT_LOGIN(CONST_ERROR.code_main.account_user_not_login, "用户尚未登录"),
        ACCOUNT_UCENTER_ERROR(CONST_ERROR.code_main.account_ucenter_error, "向用户中心请求用户信息或者请求登录时，用户中心返回了失败的结果"),
        ACCOUNT_REFRESH_TOKEN_INVALID(CONST_ERROR.code_main.account_refresh_token_empty, "调用快速登录接口时，本地缓存的授权信息出现异常"),
        ACCOUNT_SESSION_TOKEN_INVALID(CONST_ERROR.code_main.account_session_token_invalid, "网关返回了Token异常的错误"),
        ACCOUNT_GATEWAY_ERROR(CONST_ERROR.code_main.account_gateway_error, "SDK向网关发起请求时，网络出现了异常"),
        ACCOUNT_PLATFORM_NOT_FOUND(CONST_ERROR.code_main.account_platform_not_found, "调用与第三方平台操作相关的接口时，传入的第三方平台信息不存在"),
        ACCOUNT_THIRD_ERROR(CONST_ERROR.code_main.account_social_error, "获取第三方授权信息时，第三方接口返回了失败的结果"),
        ACCOUNT_THIRD_CANCEL(CONST_ERROR.code_main.account_social_canceled, "获取第三方授权信息时，用户取消了授权操作"),

        //扩展错误码
        ACCOUNT_EMAIL_VERITY_CODE_ERROR(CONST_ERROR.code_main.account_email_verity_code_error, "发送邮箱验证码错误"),
        ACCOUNT_EMAIL_BIND_ERROR(CONST_ERROR.code_main.account_email_bind_error, "邮箱绑定错误"),
        ACCOUNT_CHECK_OLDMAIL_ERROR(CONST_ERROR.code_main.account_check_oldmail_error, "验证旧邮箱验证码错误"),
        ACCOUNT_CHANGE_EMAIL_ERROR(CONST_ERROR.code_main.account_change_email_error, "修改绑定邮箱错误"),
        ACCOUNT_RESET_PW_ERROR(CONST_ERROR.code_main.account_reset_pw_error, "重置密码错误"),
        ACCOUNT_GET_BIND_LIST_ERROR(CONST_ERROR.code_main.account_get_bind_list_error, "根据deviceId获取绑定邮箱列表错误"),
        ACCOUNT_CHECK_EMAIL_ISBIND_ERROR(CONST_ERROR.code_main.account_check_email_isbind_error, "检查邮箱是否绑定错误"),
        ACCOUNT_GET_USERINFO_ERROR(CONST_ERROR.code_main.account_get_userinfo_error, "获取用户信息错误"),

        ACCOUNT_NOT_UNREGISTER(CONST_ERROR.code_main.account_user_not_unregister, "用户不是注销状态"),
        ACCOUNT_USER_UNREGISTER(CONST_ERROR.code_main.account_user_unregister, "账号处于注销状态"),
        ACCOUNT_UNREGISTER_DEVICE_MISMATCH(CONST_ERROR.code_main.account_unregister_device_mismatch, "注销账号时，用户设备id与当时注册的设备id不一致"),

        ACCOUNT_UNKNOWN(CONST_ERROR.code_main.account_unknown_error, "SDK发生了未知异常");

        /**
         * Both values are fixed per constant and copied into every exception that constant
         * creates, so all AccountEx built by one constant share the same code and message.
         */
        private final int    code;
        private final String message;

        AccountExFactory(final int code, final String message) {

            this.code = code;
            this.message = message;
        }

        /**
         * Builds a new AccountEx on each call, never a cached one. Note the constructor takes
         * message first and then code, the reverse of the enum's own constructor.
         */
        @Override
        public AccountEx create(Throwable throwable, Integer subCode, String subMessage) {

            return new AccountEx(message, code, throwable, subCode, subMessage);
        }

        /**
         * Unlike the ad and customer factories, this overload passes a null subMessage and does
         * not extract one from the throwable, so the cause's text is not copied into the sub
         * message.
         */
        @Override
        public AccountEx create(Throwable throwable) {

            return create(throwable, null, null);
        }

        /**
         * Yields an exception with no cause, sub code or sub message, reached by going through
         * create(Throwable) with null.
         */
        @Override
        public AccountEx create() {

            return create(null);
        }
    }

    class AccountEx extends DcEx {

        /**
         * The constructor is private, so code outside this interface obtains instances only
         * through AccountExFactory.create.
         */
        private AccountEx(String message, int code, Throwable throwable, Integer subCode, String subMessage) {

            super(message, code, throwable, subCode, subMessage);
        }
    }

    //==============常用业务Model Class==============

    class AccountInfo {

        public String account;

        public String password;
    }

    /**
     * No field is validated or defaulted, so each starts as null until set.
     */
    class BindInfo {

        public String platform;  // 第三方平台代码，用以标明第三方平台

        public String state;     // 附带的说明信息

        public String token;      // 第三方平台的token信息
    }
}
