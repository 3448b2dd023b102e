/*
 * Answers the two ILoginHelper login switches from a Config that the provider parses from the
 * "login" section and passes to onServiceLoad. Until that call, or when it passes null, the
 * defaults hold: v4 user center on, social login mode off.
 */
package com.dc.angry.inner.service.helper;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * How the app logs in, from the config's "login" section.
 */
@ServiceProvider(ILoginHelper.class)
public class LoginHelper implements IServiceLifecycle<LoginHelper.Config>, ILoginHelper {

    private Config config = new Config(true, false);

    @Override
    public void onServiceLoad(Config config) {
        // A null config keeps the values already held, so the two getters never dereference a null
        // Config.
        if (config != null) {
            this.config = config;
        }
    }

    @Override
    public void onServiceStart() {
    }

    @Override
    public void onServiceUnload() {
    }

    @Override
    public boolean isV4UserCenter() {
        return config.isV4UserCenter;
    }

    @Override
    public boolean isSocialLoginMode() {
        return config.isSocialLoginMode;
    }

    public static class Config {
        private final boolean isV4UserCenter;
        private final boolean isSocialLoginMode;

        @JSONCreator
        public Config(@JSONField(name = "is_v4_user_center") boolean isV4UserCenter,
                      @JSONField(name = "is_social_login_mode") boolean isSocialLoginMode) {
            this.isV4UserCenter = isV4UserCenter;
            this.isSocialLoginMode = isSocialLoginMode;
        }
    }
}
