/*
 * Describes WechatThirdService to the service framework as one ServiceProviderMetadata: an
 * IThirdSdkService with extra "weixin", obtained through an InstanceProvider, started JUST, and
 * needing one IAndroidService. The framework passes the instance back as an Object to the static
 * hooks, which cast it. The load hook reads the "plugin_lp_wechat" section into
 * WechatThirdService.Config and hands it to onServiceLoad; the start and unload hooks forward
 * directly. The found IAndroidService reaches the service through a binder that writes its
 * package-visible mAndroidService field.
 */
package com.dc.angry.plugin_lp_wechat.core;

import com.dc.angry.api.service.internal.IAndroidService;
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
 * Registers WechatThirdService as the IThirdSdkService "weixin"; it reads the "plugin_lp_wechat" section.
 */
public class Provider$com$dc$angry$plugin_lp_wechat$core$WechatThirdService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<WechatThirdService> ip = new InstanceProvider<>(WechatThirdService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The finding has an empty path and extra. Its binder turns the service instance into the
        // action that stores the found IAndroidService.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IThirdSdkService.class;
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
     * o is whatever serviceGetter produced, so each cast here expects a WechatThirdService.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((WechatThirdService) o).onServiceLoad(manager.read("plugin_lp_wechat", WechatThirdService.Config.class));
    }

    private static void startService(Object o) {
        ((WechatThirdService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((WechatThirdService) o).onServiceUnload();
    }

    private static Action1 androidServiceBinder(Object o) {
        return service -> ((WechatThirdService) o).mAndroidService = (IAndroidService) service;
    }
}
