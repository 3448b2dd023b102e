/*
 * login runs the platform's authorization and completes with a UidAndToken; logout, getLoginInfo
 * and isTourist act on that same account. Failures are SocialEx built by SocialExFactory, whose
 * two constants tell a platform error apart from a cancel by the user, with the platform's code
 * carried as the sub code.
 */
package com.dc.angry.api.service.external;

import android.app.Activity;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.proxy.IUserStateListener;
import com.dc.angry.base.task.ITask;

/**
 * Sign-in with a social (third-party) account: the account's uid and token as that platform
 * gives them. Each platform registers one under its name ("weixin", "qq", ...).
 */
public interface ISocialLoginService {

    ITask<UidAndToken> login(Activity activity);

    void logout(Activity activity);

    UidAndToken getLoginInfo();

    boolean isTourist();

    /**
     * Takes an IUserStateListener and returns an Action0 for the caller to keep.
     */
    Action0 registerUserStateListener(IUserStateListener listener);

    /**
     * The codes of the special block 998; the sub code is the platform's own.
     */
    enum SocialExFactory implements IExFactory<SocialEx> {
        SOCIAL_ERROR(CONST_ERROR.code_special.social_error, "获取第三方授权信息时，第三方接口返回了失败的结果"),
        SOCIAL_CANCEL(CONST_ERROR.code_special.social_cancel, "获取第三方授权信息时，用户取消了授权操作");

        private final int code;
        private final String message;

        SocialExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * All other overloads funnel here, so the code and message always come from the constant.
         */
        @Override
        public SocialEx create(Throwable ex, Integer innerCode, String innerMessage) {
            return new SocialEx(message, code, ex, innerCode, innerMessage);
        }

        /**
         * The inner code stays null, and the inner message is extracted from the throwable by
         * DcEx.extractSubMessage.
         */
        @Override
        public SocialEx create(Throwable ex) {
            return create(ex, null, DcEx.extractSubMessage(ex));
        }

        /**
         * For a platform error code with no exception. For example, SOCIAL_ERROR.create(-4) gives
         * code_special.social_error with inner code -4, a null cause and a null inner message.
         */
        public SocialEx create(Integer innerCode) {
            return create(null, innerCode, null);
        }

        /**
         * The cast selects create(Throwable); a bare create(null) would not compile, since it
         * matches both the Throwable and Integer overloads.
         */
        @Override
        public SocialEx create() {
            return create((Throwable) null);
        }
    }

    /**
     * A platform's answer: typeCode is the login type the user center knows the platform by.
     */
    class UidAndToken {
        /**
         * typeCode, uid and token are final and fixed at construction, while attach is public,
         * starts null and can be set afterwards.
         */
        public final String typeCode;
        public final String uid;
        public final String token;
        public String attach;
        /**
         * Created together with the answer and never replaced, so getUserInfo always returns the
         * same object, which callers fill through its setters.
         */
        private final UserInfo userInfo = new UserInfo();

        public UidAndToken(String typeCode, String uid, String token) {
            this.typeCode = typeCode;
            this.uid = uid;
            this.token = token;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }

    /**
     * What the platform tells of the user besides uid and token (its email, or its nickname).
     */
    class UserInfo {
        /**
         * Null until setUserEmail is called.
         */
        private String userEmail;

        public String getUserEmail() {
            return userEmail;
        }

        public void setUserEmail(String userEmail) {
            this.userEmail = userEmail;
        }
    }

    class SocialEx extends DcEx {
        /**
         * Private, so SocialExFactory is the only way to build a SocialEx.
         */
        private SocialEx(String message, int errorCode, Throwable innerException, Integer innerCode, String innerMessage) {
            super(message, errorCode, innerException, innerCode, innerMessage);
        }
    }
}
