/*
 * Tells the service framework how to build EventInnerService as the IEventInnerService. It
 * declares no findings, because the service uses no other service. Its load, start and unload
 * actions are empty, since the service reads no config and has no lifecycle. Listeners are added
 * and events dispatched only through direct calls on the instance the getter returns.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IEventInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers EventInnerService as the IEventInnerService.
 */
public class Provider$com$dc$angry$inner$service$internal$EventInnerService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<EventInnerService> ip = new InstanceProvider<>(EventInnerService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IEventInnerService.class;
                        this.extra = "";
                        // Each lookup goes through getSingleTon on the one InstanceProvider
                        // created in this init call.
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
     * Nothing to load: EventInnerService has no Config type and no onServiceLoad.
     */
    private static void loadService(Object o, IConfigManager manager) {
    }

    private static void startService(Object o) {
    }

    private static void unloadService(Object o) {
    }
}
