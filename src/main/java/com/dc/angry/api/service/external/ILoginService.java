/*
 * Declares the login contract: login returns an asynchronous ITask that yields a UserInfo, logout
 * takes no arguments, and registering an IUserStateListener hands back an Action0. Login failures
 * are built through LoginExFactory. Each of its enum constants pairs a CONST_ERROR.code_main code
 * with a fixed description, and all of its create overloads funnel into the three-argument create
 * that builds a LoginEx. UserInfo is an immutable holder that fastjson builds through its
 * annotated constructor.
 */
package com.dc.angry.api.service.external;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.proxy.IUserStateListener;
import com.dc.angry.base.task.ITask;

public interface ILoginService {

    /**
     * Interface fields are implicitly public static final, so these two login type codes, 0 and 1,
     * are compile-time constants.
     */
    int DEFAULT_TYPE = 0;
    int SWITCH_ACCOUNT_TYPE = 1;

    /**
     * The handler is named by a class-name string rather than a class literal, so this interface
     * has no compile-time reference to that handler class.
     */
    @Aop(useString = "com.dc.angry.inner.aop.handler.LogViewHandler")
    ITask<UserInfo> login();

    void logout();

    Action0 registerUserStateListener(IUserStateListener listener);

    enum LoginExFactory implements IExFactory<LoginEx> {
        LOGIN_THIRD_ERROR(CONST_ERROR.code_main.login_social_error, "获取第三方授权信息时，第三方接口返回了失败的结果"),
        LOGIN_THIRD_CANCEL(CONST_ERROR.code_main.login_social_cancel, "获取第三方授权信息时，用户取消了授权操作"),
        LOGIN_UCENTER_ERROR(CONST_ERROR.code_main.login_ucenter_error, "SDK向用户中心请求登录时，用户中心返回了失败的结果"),
        LOGIN_GATEWAY_ERROR(CONST_ERROR.code_main.login_gateway_error, "SDK向网关发起请求时，网络出现了异常"),
        LOGIN_AUTHENTICATE_ERROR(CONST_ERROR.code_main.login_authenticate_error, "实名认证出现异常"),
        LOGIN_ACCOUNT_UNREGISTER(CONST_ERROR.code_main.login_account_unregister, "账号处于注销状态"),
        LOGIN_UNKNOWN(CONST_ERROR.code_main.login_unknown_error, "SDK发生了未知异常");

        private final int code;
        private final String message;

        LoginExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * All other overloads end here, and the constant's own code and message are always the
         * outer code and message of the LoginEx.
         */
        @Override
        public LoginEx create(Throwable ex, Integer innerCode, String innerMessage) {
            return new LoginEx(message, code, ex, innerCode, innerMessage);
        }

        @Override
        public LoginEx create(Throwable ex) {
            // The inner message comes from DcEx.extractSubMessage rather than null. create() also
            // routes through here with a null Throwable, so extractSubMessage receives null in
            // that case.
            return create(ex, null, DcEx.extractSubMessage(ex));
        }

        /**
         * Carries only an inner code; the cause and the inner message stay null.
         */
        public LoginEx create(Integer innerCode) {
            return create(null, innerCode, null);
        }

        @Override
        public LoginEx create() {
            // The cast is required because a bare null matches both create(Throwable) and
            // create(Integer), and that call would not compile.
            return create((Throwable) null);
        }
    }

    /**
     * All five fields are final and set once in the constructor; there are no setters.
     */
    class UserInfo {
        private final String uid;
        private final String token;
        private final boolean isTourist;
        private final String serviceProvider;
        private final String refreshToken;

        @JSONCreator
        public UserInfo(@JSONField(name = "uid") String uid, @JSONField(name = "token") String token, @JSONField(name = "isTourist") boolean isTourist, @JSONField(name = "serviceProvider") String serviceProvider, @JSONField(name = "refreshToken") String refreshToken) {
            this.uid = uid;
            this.token = token;
            this.isTourist = isTourist;
            this.serviceProvider = serviceProvider;
            this.refreshToken = refreshToken;
        }

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        /**
         * The getter prefix get on the field isTourist yields the bean property isTourist, the
         * same key the constructor reads.
         */
        public boolean getIsTourist() {
            return isTourist;
        }

        public String getServiceProvider() {
            return serviceProvider;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }

    /**
     * The constructor is private, so only code nested in ILoginService, such as LoginExFactory,
     * can create a LoginEx.
     */
    class LoginEx extends DcEx {
        private LoginEx(String message, int errorCode, Throwable innerException, Integer innerCode, String innerMessage) {
            super(message, errorCode, innerException, innerCode, innerMessage);
        }
    }
}
