/*
 * Registers MsaMdidService with the service framework under IMsaMdidService, exposing one instance
 * through a shared InstanceProvider. Its only dependency is IAndroidService. That dependency's
 * binder returns an action that casts the found service and stores it in the service's
 * androidService field, which getOaid needs before MdidSdkHelper.InitSdk is called. The lifecycle
 * actions cast the object back to MsaMdidService and forward to its empty lifecycle methods.
 */
package com.dc.angry.plugin_midid_oaid.core;

import com.dc.angry.api.service.external.IMsaMdidService;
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

public class Provider$com$dc$angry$plugin_midid_oaid$core$MsaMdidService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // Shared by serviceGetter, so every lookup of IMsaMdidService goes through this one
        // provider.
        InstanceProvider<MsaMdidService> ip = new InstanceProvider<>(MsaMdidService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Without this binding, androidService stays null and the SDK initialisation in getOaid
        // throws, which getOaid then reports as an empty OAID.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IMsaMdidService.class;
                        this.extra = "";
                        // Deferred so the instance is obtained only when the framework requests
                        // it.
                        this.serviceGetter = () -> ip.getSingleTon();
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> invokeLoad(o, manager);
                        this.onStartAction = o -> invokeStart(o);
                        this.onUnloadAction = o -> invokeUnload(o);
                    }

                    // Reads with an empty key as a plain Object; MsaMdidService ignores whatever
                    // it receives.
                    private void invokeLoad(Object o, IConfigManager manager) {
                        ((MsaMdidService) o).onServiceLoad(manager.read("", Object.class));
                    }

                    private void invokeStart(Object o) {
                        ((MsaMdidService) o).onServiceStart();
                    }

                    private void invokeUnload(Object o) {
                        ((MsaMdidService) o).onServiceUnload();
                    }
    
                }
        };
    }


    /**
     * Captures the service object o; the returned action casts the found dependency, throwing
     * ClassCastException on a mismatched type.
     */
    private static Action1 androidServiceBinder(Object o) {
        return s -> {
            injectAndroidService(o, (IAndroidService) s);
        };
    }

    /**
     * Assigns a package-visible field, which relies on this provider sharing MsaMdidService's
     * package.
     */
    private static void injectAndroidService(Object o, IAndroidService androidService) {
        MsaMdidService _o = (MsaMdidService) (o);
        _o.androidService = androidService;
    }

}
