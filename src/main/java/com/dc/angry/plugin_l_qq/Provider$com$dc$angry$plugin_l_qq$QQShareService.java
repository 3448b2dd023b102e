/*
 * Builds the registration for the "qq" IShareService: one QQShareService instance, handed out
 * through InstanceProvider.getSingleTon, and two findings. The findings' binders write the found
 * IAndroidService and the "qq" ISocialLoginService into that instance's fields. The lifecycle
 * hooks cast the registered object back and forward load, start and unload to it; load passes the
 * config read from the "plugin_l_qq" section.
 */
package com.dc.angry.plugin_l_qq;

import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.internal.IAndroidService;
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
 * Registers QQShareService as the IShareService "qq"; it reads the "plugin_l_qq" section.
 */
public class Provider$com$dc$angry$plugin_l_qq$QQShareService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Every lookup of the service goes through this one provider, so findings, hooks and
        // callers all act on the same object.
        InstanceProvider<QQShareService> ip = new InstanceProvider<>(QQShareService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        // Extra "qq" selects the QQ registration of ISocialLoginService; the IAndroidService
        // finding above passes an empty extra.
        findings.add(ServiceFindingMetadata.create("", ISocialLoginService.class, "qq", o -> qqSocialLoginServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IShareService.class;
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
     * The casts in all hooks and binders hold because serviceGetter only yields QQShareService;
     * any other object would throw ClassCastException.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((QQShareService) o).onServiceLoad(manager.read("plugin_l_qq", QQShareService.Config.class));
    }

    private static void startService(Object o) {
        ((QQShareService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((QQShareService) o).onServiceUnload();
    }

    /**
     * Returns the setter the container calls with the found service; o is the instance to wire.
     */
    private static Action1 androidServiceBinder(Object o) {
        return service -> ((QQShareService) o).mAndroidService = (IAndroidService) service;
    }

    private static Action1 qqSocialLoginServiceBinder(Object o) {
        return service -> ((QQShareService) o).mQQSocialLoginService = (ISocialLoginService) service;
    }
}
