/*
 * Registered as the IThirdSdkService "dianchu". onServiceStart needs mAndroidService injected and
 * onServiceLoad called first. It then initializes DianchuSdk and subscribes the SDK's single
 * LifecycleListener to each event of the Android lifecycle dispatcher, adapting each event's
 * argument to the listener's signature.
 */
package com.dc.angry.plugin_lp_dianchu.core;

import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.interfaces.IAndroidLifeCycleDispatcher;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IProtocolService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IThirdSdkService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.comm.LifecycleListener;

/**
 * Holds the account plugin: starts {@link DianchuSdk} with its config and hands it the game
 * activity's lifecycle.
 */
@ServiceProvider(value = IThirdSdkService.class, extra = "dianchu")
public class DianchuThirdSdkService implements IServiceLifecycle<DianchuThirdSdkService.Config>, IThirdSdkService {

    /**
     * fastjson fills these fields from the plugin's config section. The JSONField names map the
     * snake_case keys, and any absent key leaves its field false.
     */
    public static class Config {
        @JSONField(name = "chinese_mainland")
        public boolean chineseMainland;
        @JSONField(name = "user_silent_login")
        public boolean userSilentLogin;
        @JSONField(name = "account_cancellation_function")
        public boolean accountCancellationFunction;
        @JSONField(name = "verify_order")
        public boolean verifyOrder;
        @JSONField(name = "is_need_longe_login")
        public boolean isNeedLongeLogin;
        @JSONField(name = "is_wsy_app")
        public boolean isWsyApp;
    }

    /**
     * Package-private so the generated provider's binder can assign it. It stays null until the
     * binder runs.
     */
    IAndroidService mAndroidService;
    private Config mConfig;

    @Override
    public void onServiceLoad(Config config) {
        // A missing config section gives an all-false Config, so onServiceStart never reads a null
        // mConfig.
        mConfig = config == null ? new Config() : config;
    }

    @Override
    public void onServiceStart() {
        // chineseMainland is passed on its own and again inside the config. The orientation is
        // read from the application's configuration at start time.
        DianchuSdk.init(mAndroidService, mConfig.chineseMainland, mConfig,
                mAndroidService.getApplication().getResources().getConfiguration().orientation,
                null, ServiceFinderProxy.findService(IProtocolService.class));
        LifecycleListener listener = DianchuSdk.getInstance().getLifecycleListener();
        IAndroidLifeCycleDispatcher lifeCycle = mAndroidService.getLifeCycleDispatcher();
        // The saved-state bundle is ignored; the listener gets the current activity from the
        // Android service instead.
        lifeCycle.getOnCreate().subscribe(bundle -> listener.onCreate(mAndroidService.getActivity()));
        lifeCycle.getOnStart().subscribe(listener::onStart);
        lifeCycle.getOnResume().subscribe(listener::onResume);
        lifeCycle.getOnPause().subscribe(listener::onPause);
        lifeCycle.getOnStop().subscribe(listener::onStop);
        lifeCycle.getOnDestroy().subscribe(listener::onDestroy);
        // Any configuration change calls refreshLocale, not only a locale change.
        lifeCycle.getOnConfigurationChanged().subscribe(configuration -> listener.refreshLocale());
        // The activity result arrives as a three-item tuple: request code, result code and data
        // intent, in that order.
        lifeCycle.getOnActivityResult().subscribe(result ->
                listener.onActivityForResult(result.getItem1(), result.getItem2(), result.getItem3()));
    }

    @Override
    public void onServiceUnload() {
    }
}
