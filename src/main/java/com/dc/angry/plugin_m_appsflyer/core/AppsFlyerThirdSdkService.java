/*
 * Keeps the dev key from the config at load. At start it subscribes to the agree-protocol event of
 * IAndroidService's lifecycle. Each event initializes AppsFlyerLib with that key, sets the DC
 * device id as the customer user id, and starts tracking on the application. Both service fields
 * must be set before onServiceStart, which uses them.
 */
package com.dc.angry.plugin_m_appsflyer.core;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IThirdSdkService;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * Holds the AppsFlyer SDK: it starts once the user agrees to the protocol, with the app's dev key
 * and the device id as the customer user id.
 */
@ServiceProvider(value = IThirdSdkService.class, extra = "appsflyer")
public class AppsFlyerThirdSdkService implements IThirdSdkService, IServiceLifecycle<AppsFlyerThirdSdkService.Config> {

    IAndroidService mAndroidService;
    IDeviceService mDeviceService;
    private String devKey = "";

    @Override
    public void onServiceLoad(Config config) {
        // Replaces the "" default; the key is read only inside the event handler, after load.
        devKey = config.devKey;
    }

    @Override
    public void onServiceStart() {
        mAndroidService.getLifeCycle().getOnAgreeProtocol().subscribe(agreed -> {
            AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
            appsFlyer.init(devKey, null, mAndroidService.getApplication());
            // The customer user id is set before start, so the start carries it.
            appsFlyer.setCustomerUserId(mDeviceService.getDcDeviceId());
            appsFlyer.start(mAndroidService.getApplication());
        });
    }

    @Override
    public void onServiceUnload() {
    }

    /**
     * Built by fastjson from the key "dev_key".
     */
    static class Config {
        final String devKey;

        @JSONCreator
        Config(@JSONField(name = "dev_key") String devKey) {
            this.devKey = devKey;
        }
    }
}
