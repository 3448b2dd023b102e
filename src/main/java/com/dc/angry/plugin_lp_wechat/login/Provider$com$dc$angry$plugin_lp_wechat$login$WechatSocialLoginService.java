/*
 * Describes WechatSocialLoginService as the ISocialLoginService with extra "weixin", obtained
 * through an InstanceProvider and started JUST. It needs two services: any ILoginHelper, and the
 * IThirdSdkService registered under extra "weixin", which is the one the WeChat core provider
 * registers. Each binder writes the found service into a package-visible field of the instance.
 * The load, start and unload hooks are empty, so the service reads no config section and gets no
 * lifecycle calls from here.
 */
package com.dc.angry.plugin_lp_wechat.login;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IThirdSdkService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers WechatSocialLoginService as the ISocialLoginService "weixin".
 */
public class Provider$com$dc$angry$plugin_lp_wechat$login$WechatSocialLoginService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<WechatSocialLoginService> ip = new InstanceProvider<>(WechatSocialLoginService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", ILoginHelper.class, "", o -> loginHelperBinder(o)));
        // The extra chooses among IThirdSdkService providers; the AppsFlyer service, for one,
        // registers under "appsflyer".
        findings.add(ServiceFindingMetadata.create("", IThirdSdkService.class, "weixin", o -> thirdServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = ISocialLoginService.class;
                        this.extra = "weixin";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }
                }
        };
    }

    /**
     * This service takes nothing from the IConfigManager.
     */
    private static void loadService(Object o, IConfigManager manager) {
    }

    private static void startService(Object o) {
    }

    private static void unloadService(Object o) {
    }

    private static Action1 loginHelperBinder(Object o) {
        // A binder receives the instance o and returns the action that takes the found service.
        return service -> ((WechatSocialLoginService) o).mLoginHelper = (ILoginHelper) service;
    }

    private static Action1 thirdServiceBinder(Object o) {
        return service -> ((WechatSocialLoginService) o).mThirdService = (IThirdSdkService) service;
    }
}
