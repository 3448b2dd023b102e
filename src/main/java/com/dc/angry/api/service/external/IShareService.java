/*
 * share takes a ShareInfo and completes with a String. Its errors are ShareEx built by
 * ShareExFactory, whose constants pair a CONST_ERROR.code_main code with a fixed message and tell
 * apart bad parameters, a platform failure, a cancel by the user and an unknown error.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

/**
 * Shares a link or an image to a platform; each platform registers one under its name.
 */
public interface IShareService {

    ITask<String> share(ShareInfo shareInfo);

    /**
     * shareType names what shareData is ("link": a URL, "image": a file path); shareScene picks
     * the platform's target (0 the platform's chat, other values its timeline or space).
     */
    class ShareInfo {
        public String shareData;
        public String shareType;
        public int shareScene;
        public String title;
        public String desc;
    }

    /**
     * All four constants share the same create overloads; pick the constant for the kind of
     * failure and the overload for the detail at hand.
     */
    enum ShareExFactory implements IExFactory<ShareEx> {
        SHARE_PARAM_ERROR(CONST_ERROR.code_main.share_param_error, "分享参数错误"),
        SHARE_THIRD_ERROR(CONST_ERROR.code_main.share_social_error, "分享时，第三方接口返回了失败的结果"),
        SHARE_THIRD_CANCEL(CONST_ERROR.code_main.share_social_canceled, "分享时，用户取消了分享"),
        SHARE_UNKNOWN(CONST_ERROR.code_main.share_unknown_error, "SDK发生了未知异常");

        private final int code;
        private final String message;

        ShareExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * All other overloads funnel here, so the code and message always come from the constant.
         */
        @Override
        public ShareEx create(Throwable ex, Integer innerCode, String innerMessage) {
            return new ShareEx(message, code, ex, innerCode, innerMessage);
        }

        /**
         * The inner code stays null, and the inner message is taken from the throwable through
         * DcEx.extractSubMessage.
         */
        @Override
        public ShareEx create(Throwable ex) {
            return create(ex, null, DcEx.extractSubMessage(ex));
        }

        /**
         * For a platform's numeric error without an exception: the cause and inner message stay
         * null. For example, SHARE_THIRD_ERROR.create(-2) carries share_social_error with inner
         * code -2.
         */
        public ShareEx create(Integer innerCode) {
            return create(null, innerCode, null);
        }

        /**
         * The cast picks create(Throwable), because create(null) would be ambiguous between the
         * Throwable and Integer overloads.
         */
        @Override
        public ShareEx create() {
            return create((Throwable) null);
        }
    }

    class ShareEx extends DcEx {
        /**
         * Private, so ShareExFactory is the only way to build a ShareEx.
         */
        private ShareEx(String message, int errorCode, Throwable innerException, Integer innerCode, String innerMessage) {
            super(message, errorCode, innerException, innerCode, innerMessage);
        }
    }
}
