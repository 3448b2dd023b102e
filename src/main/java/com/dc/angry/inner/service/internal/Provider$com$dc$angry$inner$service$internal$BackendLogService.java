/*
 * Tells the service framework how to create BackendLogService, which dependency to inject and
 * which lifecycle calls to make. Its one finding asks for the IAndroidService, and the binder
 * built for that finding stores the found service in the instance's mAndroidService field. On load
 * the service gets the config read at path "" as an Object; start and unload forward to
 * onServiceStart and onServiceUnload.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IBackendLogService;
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
 * Registers BackendLogService as the IBackendLogService (crash and ANR capture, network log); it
 * reads the whole config document.
 */
public class Provider$com$dc$angry$inner$service$internal$BackendLogService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<BackendLogService> ip = new InstanceProvider<>(BackendLogService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The binder takes the target instance and returns the setter that is applied to the found
        // service; the cast to IAndroidService fails with ClassCastException on any other type.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IBackendLogService.class;
                        this.extra = "";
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
     * All three actions cast the Object they receive to BackendLogService before forwarding.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((BackendLogService) o).onServiceLoad(manager.read("", Object.class));
    }

    private static void startService(Object o) {
        ((BackendLogService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((BackendLogService) o).onServiceUnload();
    }

    private static Action1 androidServiceBinder(Object o) {
        // Writes the package-visible field directly, so mAndroidService stays null until this
        // setter has run.
        return service -> ((BackendLogService) o).mAndroidService = (IAndroidService) service;
    }
}
