/*
 * Describes DeviceService to the service registry as two entries, IDeviceService and
 * IDeviceInnerService. Both share the ip getter, the findings list and identical lifecycle hooks.
 * The only injected dependency is IAndroidService, which must be bound before the start hook runs,
 * because onServiceStart subscribes through it at once. Load passes the config read at path "" as
 * plain Object.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IDeviceService;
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
 * Registers DeviceService under IDeviceService and IDeviceInnerService; both entries draw the one
 * instance from ip, and it reads the whole config.
 */
public class Provider$com$dc$angry$inner$service$external$DeviceService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Built once and captured by both entries' getters, so each interface resolves to the same
        // DeviceService.
        InstanceProvider<DeviceService> ip = new InstanceProvider<>(DeviceService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The binder goes through setAndroidService to assign the package-visible mAndroidService
        // field.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IDeviceService.class;
                        this.extra = "";
                        // The getter reference is identical to the one in the second entry below.
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }

                    // Each anonymous entry carries its own private copies of the three hooks. Both
                    // entries forward to the same instance methods.
                    private void loadService(Object o, IConfigManager manager) {
                        ((DeviceService) o).onServiceLoad(manager.read("", Object.class));
                    }

                    private void startService(Object o) {
                        ((DeviceService) o).onServiceStart();
                    }

                    private void unloadService(Object o) {
                        ((DeviceService) o).onServiceUnload();
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IDeviceInnerService.class;
                        this.extra = "";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        // Both entries point at the same findings list object, not at two copies.
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }

                    private void loadService(Object o, IConfigManager manager) {
                        ((DeviceService) o).onServiceLoad(manager.read("", Object.class));
                    }

                    private void startService(Object o) {
                        ((DeviceService) o).onServiceStart();
                    }

                    private void unloadService(Object o) {
                        ((DeviceService) o).onServiceUnload();
                    }
                }
        };
    }

    /**
     * The only place the Android service reaches DeviceService. A wrong object type fails here
     * with ClassCastException.
     */
    private static void setAndroidService(Object o, IAndroidService androidService) {
        ((DeviceService) o).mAndroidService = androidService;
    }

    private static Action1 androidServiceBinder(Object o) {
        // The service is cast to IAndroidService before it is set, so a wrong type fails at bind
        // time.
        return service -> setAndroidService(o, (IAndroidService) service);
    }
}
