/*
 * Builds the registration for the "qq" ISocialLoginService: one QQSocialLoginService instance from
 * InstanceProvider.getSingleTon, and three findings with an empty extra, for IAndroidService,
 * ILoginHelper and IDeviceInnerService. Each finding's binder stores the found service in the
 * matching field of that instance. The load, start and unload hooks cast the registered object
 * back and forward to it; load first reads the "plugin_l_qq" section into
 * QQSocialLoginService.Config.
 */
package com.dc.angry.plugin_l_qq;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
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
 * Registers QQSocialLoginService as the ISocialLoginService "qq"; it reads the "plugin_l_qq" section.
 */
public class Provider$com$dc$angry$plugin_l_qq$QQSocialLoginService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // One provider backs serviceGetter, so the binders and hooks below reach the same instance
        // that callers get.
        InstanceProvider<QQSocialLoginService> ip = new InstanceProvider<>(QQSocialLoginService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", ILoginHelper.class, "", o -> loginHelperBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceInnerService.class, "", o -> deviceInnerServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = ISocialLoginService.class;
                        this.extra = "qq";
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
     * Reads the same "plugin_l_qq" section as the share service's provider, but into this class's
     * own Config type.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((QQSocialLoginService) o).onServiceLoad(manager.read("plugin_l_qq", QQSocialLoginService.Config.class));
    }

    private static void startService(Object o) {
        ((QQSocialLoginService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((QQSocialLoginService) o).onServiceUnload();
    }

    /**
     * Each binder returns a setter the container runs with the found service; the cast to
     * QQSocialLoginService holds because serviceGetter yields nothing else.
     */
    private static Action1 androidServiceBinder(Object o) {
        return service -> ((QQSocialLoginService) o).mAndroidService = (IAndroidService) service;
    }

    private static Action1 loginHelperBinder(Object o) {
        return service -> ((QQSocialLoginService) o).mLoginHelper = (ILoginHelper) service;
    }

    private static Action1 deviceInnerServiceBinder(Object o) {
        return service -> ((QQSocialLoginService) o).mDeviceInnerService = (IDeviceInnerService) service;
    }
}
