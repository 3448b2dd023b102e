/*
 * Tells the service framework how to build, wire and drive AndroidService. A single
 * ServiceProviderMetadata entry names the interface it is registered under, a getter for its
 * instance, and the load, start and unload actions. Load passes onServiceLoad the config read at
 * path "" as a plain Object; start and unload forward to the matching lifecycle methods.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers AndroidService as the IAndroidService; it has no findings and reads the whole config.
 */
public class Provider$com$dc$angry$inner$service$internal$AndroidService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // One InstanceProvider is created per init call from the no-argument constructor, and
        // serviceGetter is bound to its getSingleTon.
        InstanceProvider<AndroidService> ip = new InstanceProvider<>(AndroidService::new);
        // Stays empty, since AndroidService has no injected services.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IAndroidService.class;
                        this.extra = "";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        // Each action casts the framework's Object back to AndroidService, so
                        // passing any other object throws ClassCastException.
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }

                    private void loadService(Object o, IConfigManager manager) {
                        ((AndroidService) o).onServiceLoad(manager.read("", Object.class));
                    }

                    private void startService(Object o) {
                        ((AndroidService) o).onServiceStart();
                    }

                    private void unloadService(Object o) {
                        ((AndroidService) o).onServiceUnload();
                    }
                }
        };
    }
}
