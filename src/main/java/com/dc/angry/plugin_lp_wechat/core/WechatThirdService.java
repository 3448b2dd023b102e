/*
 * Serves the WeChat SDK as the IThirdSdkService registered under "weixin" and implements
 * WechatThirdApi for the entry activity. onServiceLoad stores the app_id/app_secret config. The
 * IWXAPI is created and registered on the host activity's onCreate or on the first getWXApi call,
 * whichever comes first. Each listener slot holds one listener: registering replaces it, and
 * popping hands it out once and empties it.
 */
package com.dc.angry.plugin_lp_wechat.core;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IThirdSdkService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@ServiceProvider(value = IThirdSdkService.class, extra = "weixin")
public class WechatThirdService implements IServiceLifecycle<WechatThirdService.Config>, IThirdSdkService, WechatThirdApi {

    static class Config {
        public final String appID;
        public final String appSecret;

        @JSONCreator
        public Config(@JSONField(name = "app_id") String appID,
                      @JSONField(name = "app_secret") String appSecret) {

            this.appID = appID;
            this.appSecret = appSecret;
        }
    }

    private IWXAPI mWXApi;
    private Config mConfig;

    private PayListener mPayListener;
    private LoginListener mLoginListener;

    IAndroidService mAndroidService;

    @Override
    public IWXAPI getWXApi() {
        checkWithCreateApi();

        return mWXApi;
    }

    @Override
    public String getAppId() {
        return mConfig.appID;
    }

    @Override
    public String getAppSecret() {
        return mConfig.appSecret;
    }

    /**
     * Needs mConfig from onServiceLoad and an mAndroidService that supplies an activity; a call
     * before both are set throws NullPointerException.
     */
    private void checkWithCreateApi() {
        if (mWXApi == null) {
            synchronized (this) {
                mWXApi = WXAPIFactory.createWXAPI(mAndroidService.getActivity(), mConfig.appID, true);
                mWXApi.registerApp(mConfig.appID);
            }
        }
    }

    @Override
    public void onServiceLoad(WechatThirdService.Config config) {
        mConfig = config;
    }

    @Override
    public void onServiceStart() {
        // Every host onCreate runs this again, but once mWXApi exists the check returns without
        // creating another API.
        mAndroidService.getLifeCycle().getOnCreate().subscribe(savedInstanceState -> {
            checkWithCreateApi();
        });
    }

    @Override
    public void onServiceUnload() {

    }

    @Override
    public void registerPayListener(PayListener listener) {
        mPayListener = listener;
    }

    @Override
    public void registerLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    public PayListener popPayListener() {
        // Reading and then nulling the slot gives one-shot delivery, so a second pop returns null.
        PayListener listener = mPayListener;
        mPayListener = null;
        return listener;
    }

    @Override
    public LoginListener popLoginListener() {
        LoginListener listener = mLoginListener;
        mLoginListener = null;
        return listener;
    }
}
