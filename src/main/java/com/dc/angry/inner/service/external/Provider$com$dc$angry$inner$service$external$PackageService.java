/*
 * Describes PackageService to the service registry under IPackageService and IPackageInnerService.
 * Both entries share the ip instance, one list of nine findings and the same static hooks. Each
 * finding's binder writes the found service into a package-visible PackageService field by
 * casting. On load, the config at path "" is read as PackageService.Config, unlike the device and
 * account providers, which read plain Object.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.api.service.internal.IGameGatewayInnerService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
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
 * Registers PackageService under IPackageService and IPackageInnerService (one instance); it reads the whole config document.
 */
public class Provider$com$dc$angry$inner$service$external$PackageService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<PackageService> ip = new InstanceProvider<>(PackageService::new);
        // This one list is handed to both entries, so both share the same nine findings.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IDispatcherService.class, "", o -> dispatcherServiceBinder(o)));
        // The IMigrateDataHelper found here is stored in the field mCacheHelper.
        findings.add(ServiceFindingMetadata.create("", IMigrateDataHelper.class, "", o -> cacheHelperBinder(o)));
        // Both device interfaces are requested. DeviceService's provider serves both from one
        // instance, so mDeviceService and mDeviceInnerService refer to the same object.
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceInnerService.class, "", o -> deviceInnerServiceBinder(o)));
        // IPackageService is one of the types this provider registers from ip. Through the
        // registry, the instance can therefore receive itself in mPackageService.
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "", o -> packageServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", o -> userServiceBinder(o)));
        // Both the SDK gateway and the game gateway inner services are injected, each into its own
        // field.
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", o -> gateWayInnerServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IGameGatewayInnerService.class, "", o -> gameGateWayInnerServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IPackageService.class;
                        this.extra = "";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IPackageInnerService.class;
                        this.extra = "";
                        // The getter is the same one as in the first entry, so both interfaces
                        // share the instance.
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
     * The config is typed, so load hands PackageService a PackageService.Config.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((PackageService) o).onServiceLoad(manager.read("", PackageService.Config.class));
    }

    private static void startService(Object o) {
        ((PackageService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((PackageService) o).onServiceUnload();
    }

    private static Action1 dispatcherServiceBinder(Object o) {
        // The cast assumes the registry passes this entry's own instance. Any other object throws
        // ClassCastException, and the same holds for every binder below.
        return service -> ((PackageService) o).dispatcherService = (IDispatcherService) service;
    }

    private static Action1 cacheHelperBinder(Object o) {
        return service -> ((PackageService) o).mCacheHelper = (IMigrateDataHelper) service;
    }

    private static Action1 deviceServiceBinder(Object o) {
        return service -> ((PackageService) o).mDeviceService = (IDeviceService) service;
    }

    private static Action1 deviceInnerServiceBinder(Object o) {
        return service -> ((PackageService) o).mDeviceInnerService = (IDeviceInnerService) service;
    }

    private static Action1 packageServiceBinder(Object o) {
        return service -> ((PackageService) o).mPackageService = (IPackageService) service;
    }

    private static Action1 userServiceBinder(Object o) {
        return service -> ((PackageService) o).mUserService = (IUserService) service;
    }

    private static Action1 gateWayInnerServiceBinder(Object o) {
        // The field name uses "GateWay", while the type uses "Gateway".
        return service -> ((PackageService) o).mGateWayInnerService = (IGatewayInnerService) service;
    }

    private static Action1 gameGateWayInnerServiceBinder(Object o) {
        return service -> ((PackageService) o).mGameGateWayInnerService = (IGameGatewayInnerService) service;
    }

    private static Action1 androidServiceBinder(Object o) {
        // mAndroidService is bound through the same mechanism as every other dependency here.
        return service -> ((PackageService) o).mAndroidService = (IAndroidService) service;
    }
}
