package com.dc.angry.api.service.external;

import android.app.Activity;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.proxy.IUserStateListener;
import com.dc.angry.base.task.ITask;

/**
 * Sign-in with a social platform (WeChat, QQ, ...): gives the platform's user id and token.
 */
public interface ISocialLoginService {

    ITask<UidAndToken> login(Activity activity);

    void logout(Activity activity);

    UidAndToken getLoginInfo();

    boolean isTourist();

    Action0 registerUserStateListener(IUserStateListener listener);

    /**
     * The platform's answer: the login type code the user center knows it by, the user id and token.
     */
    class UidAndToken {
        public final String typeCode;
        public final String uid;
        public final String token;
        public String attach;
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

    class UserInfo {
        private String userEmail;

        public String getUserEmail() {
            return userEmail;
        }

        public void setUserEmail(String userEmail) {
            this.userEmail = userEmail;
        }
    }

    enum SocialExFactory implements IExFactory<SocialEx> {
        SOCIAL_ERROR(998001, "第三方登录返回了失败的结果"),
        SOCIAL_CANCEL(998002, "用户取消了第三方登录");

        private final int code;
        private final String message;

        SocialExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public SocialEx create(Throwable ex, Integer innerCode, String innerMessage) {
            return new SocialEx(message, code, ex, innerCode, innerMessage);
        }

        @Override
        public SocialEx create(Throwable ex) {
            return create(ex, null, DcEx.extractSubMessage(ex));
        }

        public SocialEx create(Integer innerCode) {
            return create(null, innerCode, null);
        }

        @Override
        public SocialEx create() {
            return create((Throwable) null);
        }
    }

    class SocialEx extends DcEx {
        private SocialEx(String message, int errorCode, Throwable innerException, Integer innerCode, String innerMessage) {
            super(message, errorCode, innerException, innerCode, innerMessage);
        }
    }
}
