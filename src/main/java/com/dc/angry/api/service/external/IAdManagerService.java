/*
 * Manages ad units keyed by a unit id string: create, load with a priority, query readiness, show,
 * attach event data and destroy. There is also one global call that sets the GDPR, privacy and
 * over-13 flags. Loading yields an AdLoadResult with a success flag, code and message. Showing
 * yields AngryVoid. Failures are built by AdExFactory, which gives each AdEx a fixed code and
 * message per constant. AdEvent names the screen, scene, watch and cancel events.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface IAdManagerService {

    String create(String unitId);

    void destroy(String unitId);

    boolean getStatus(String unitId);

    ITask<AngryVoid> show(String unitId);

    ITask<AdLoadResult> load(String unitId, int priority);

    void setEvent(String unitId, Map<String, Object> unitEvent);

    void setRegulationsStatus(boolean isGDPR, boolean isPrivacy, boolean isOver13);

    enum AdExFactory implements IExFactory<AdEx> {

        AD_PARAM_ERROR(CONST_ERROR.code_main.ad_param_error, "客户端调用接口时，传参存在问题"),
        AD_NOT_READY(CONST_ERROR.code_main.ad_not_ready, "调用广告展示接口时，广告还未准备完成"),
        AD_NOT_PERMIT_REWARD(CONST_ERROR.code_main.ad_not_permit_reward, "用户未满足获取奖励的需求"),
        AD_USER_CANCEL_WATCH(CONST_ERROR.code_main.ad_user_cancel_watch, "用户取消观看广告"),
        AD_PLAYBACK_FAILED(CONST_ERROR.code_main.ad_playback_failed, "广告播放失败了"),

        AD_UNKNOWN(CONST_ERROR.code_main.ad_unknown_error, "SDK发生了未知异常");

        private final int    code;
        private final String message;

        AdExFactory(final int code, final String message) {

            this.code = code;
            this.message = message;
        }

        @Override
        public AdEx create(Throwable throwable, Integer subCode, String subMessage) {

            return new AdEx(message, code, throwable, subCode, subMessage);
        }

        /**
         * Fills subMessage from DcEx.extractSubMessage(throwable), so the cause's text travels as
         * the sub message while subCode stays null. Through create(), extractSubMessage receives
         * null.
         */
        @Override
        public AdEx create(Throwable throwable) {

            return create(throwable, null, DcEx.extractSubMessage(throwable));
        }

        @Override
        public AdEx create() {

            return create(null);
        }
    }

    class AdEx extends DcEx {

        private AdEx(String message, int code, Throwable throwable, Integer subCode, String subMessage) {

            super(message, code, throwable, subCode, subMessage);
        }
    }

    class AdLoadResult {

        /**
         * Maps success to flag, load_code to code and load_msg to msg. All three fields stay public and
         * mutable afterwards.
         */
        public AdLoadResult(boolean success, int load_code, String load_msg) {
            flag = success;
            code = load_code;
            msg = load_msg;
        }

        /** 是否成功*/
        public boolean flag;

        /** 通知广告联盟sdk错误信息码*/
        public int code;

        /** 获取广告联盟sdk的错误信息*/
        public String msg;
    }


    enum AdEvent {

        ENTER_SCREEN,        // 进入页面
        ENTER_SCENE,        // 进入场景
        PROCEED_TO_WATCH,    // 准备观看
        CANCEL_WATCH        // 取消观看
    }
}
