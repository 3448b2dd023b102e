/*
 * Tells the service framework how to build DCEventManagerService and inject its INotifyService.
 * The single finding pairs INotifyService with a binder whose setter writes mNotifyService, and
 * addEventAction needs that field before it can observe anything. The load, start and unload
 * actions do nothing, because the service reads no config and has no lifecycle methods. Its work
 * begins only when addEventAction is called.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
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
 * Registers DCEventManagerService as the IDCEventManagerService.
 */
public class Provider$com$dc$angry$inner$service$internal$DCEventManagerService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<DCEventManagerService> ip = new InstanceProvider<>(DCEventManagerService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Without this binding mNotifyService stays null and addEventAction returns early.
        findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", o -> notifyServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IDCEventManagerService.class;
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
     * No config section is read and no service method is called.
     */
    private static void loadService(Object o, IConfigManager manager) {
    }

    private static void startService(Object o) {
    }

    private static void unloadService(Object o) {
    }

    private static Action1 notifyServiceBinder(Object o) {
        // Returns a setter instead of assigning at once, so the dependency is written only when
        // that setter is applied.
        return service -> ((DCEventManagerService) o).mNotifyService = (INotifyService) service;
    }
}
