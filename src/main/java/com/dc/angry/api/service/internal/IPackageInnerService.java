/*
 * Declares package-level SDK state (package name, log environment, engine language,
 * initialization, screen orientation, payload, GDPR and protocol flags, app key per retail id) and
 * the error type for package setup. Each PackageExFactory constant holds a fixed main code and
 * message, and builds PackageEx instances from them.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface IPackageInnerService {


    enum PackageExFactory implements IExFactory<PackageEx> {
        /**
         * Uses code pkg_init_failed; its message says the gateway connection failed, or an error
         * occurred while the new SDK migrated data from the old SDK.
         */
        PACKAGE_INIT_FAILED(CONST_ERROR.code_main.pkg_init_failed, "网关连接失败或者新sdk对旧sdk进行数据迁移时，发生异常"),
        /**
         * Uses code pkg_init_protocol_denied; its message says the user declined a third-party
         * protocol during initialization, or the third party failed to initialize.
         */
        PACKAGE_INIT_PROTOCOL_DENIED(CONST_ERROR.code_main.pkg_init_protocol_denied, "初始化时，用户不接受第三方的协议，或者第三方初始化异常了")
        ;

        private final int code;
        private final String message;

        PackageExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public PackageEx create(Throwable cause, Integer subCode, String subMessage) {
            return new PackageEx(message, code, cause, subCode, subMessage);
        }

        @Override
        public PackageEx create(Throwable cause) {
            // The sub code is left null and the sub message is derived from the cause; create() in
            // turn passes a null cause.
            return create(cause, null, DcEx.extractSubMessage(cause));
        }

        @Override
        public PackageEx create() {
            return create(null);
        }
    }

    class PackageEx extends DcEx {
        /**
         * Private, so only code inside IPackageInnerService, here the factory, can construct it.
         */
        private PackageEx(String message, int code, Throwable cause, Integer subCode, String subMessage) {
            super(message, code, cause, subCode, subMessage);
        }
    }

    int GET_SCREEN_ORIENTATION_FAILED = -404;

    String getPackageName();

    String getLogEnv();

    String getEngineLanguage();

    boolean isInitialized();

    /**
     * 拓展用法：添加自定义初始化
     */
    void addInitializeChain(ITask<Void> initChain);

    int getScreenOrientation();

    boolean isAddHeaderPayload();

    void setPayload(String payload);

    Map<String, Object> fillEventPayload(Map<String, Object> eventPayLoad);

    Boolean isGDPREnabled();

    boolean isShowProtocolOversea();

    void updateAppKeyWithRetailId(String appKey, String retailId);
}
