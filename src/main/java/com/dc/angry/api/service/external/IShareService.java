package com.dc.angry.api.service.external;

import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.task.ITask;

/**
 * Shares a link or an image through one platform (the service's name: "weibo", "dingtalk", ...).
 */
public interface IShareService {

    ITask<String> share(ShareInfo info);

    /**
     * shareType "link" (shareData the URL) or "image" (shareData a local file); shareScene picks
     * the platform's target where it has several (0 a chat, 1 the timeline or zone).
     */
    class ShareInfo {
        public String shareType;
        public String title;
        public String desc;
        public String shareData;
        public int shareScene;
    }

    enum ShareExFactory implements IExFactory<ShareEx> {
        SHARE_PARAM_ERROR(907001, "调用分享接口时，传参存在问题"),
        SHARE_THIRD_ERROR(907002, "第三方分享时，发生了异常"),
        SHARE_THIRD_CANCEL(907003, "第三方分享时，用户取消了分享"),
        SHARE_UNKNOWN(907999, "SDK发生了未知异常");

        private final int code;
        private final String message;

        ShareExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public ShareEx create(Throwable cause, Integer subCode, String subMessage) {
            return new ShareEx(message, code, cause, subCode, subMessage);
        }

        @Override
        public ShareEx create(Throwable cause) {
            return create(cause, null, DcEx.extractSubMessage(cause));
        }

        public ShareEx create(Integer subCode) {
            return create(null, subCode, null);
        }

        @Override
        public ShareEx create() {
            return create((Throwable) null);
        }
    }

    class ShareEx extends DcEx {
        private ShareEx(String message, int code, Throwable cause, Integer subCode, String subMessage) {
            super(message, code, cause, subCode, subMessage);
        }
    }
}
