/*
 * Registers GameInfoCacheService with the service framework and wires its two dependencies,
 * IPackageInnerService and IUserService. Each dependency comes through a finding entry whose
 * Action1 setter assigns the instance's field. The load, start and unload actions have empty
 * bodies, so the framework's lifecycle calls leave the instance untouched and only injection
 * reaches it.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IGameInfoCacheService;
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

public class Provider$com$dc$angry$inner$service$internal$GameInfoCacheService
        implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<GameInfoCacheService> ip = new InstanceProvider<>(GameInfoCacheService::new);

        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The package inner service is stored in a field named mPackageService.
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$GameInfoCacheService.packageInnerServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$GameInfoCacheService.userServiceFinding(o)));
        return  new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {{
                    path = "";
                    serviceType = IGameInfoCacheService.class;
                    extra = "";
                    serviceGetter = ip::getSingleTon;
                    initialType = InitialType.JUST;
                    serviceFindings = findings;
                    onLoadAction = (o, manager) -> loadService(o, manager);
                    onStartAction = o -> startService(o);
                    onUnloadAction = o -> unloadService(o);
                }
            }
        };
    }

    /**
     * Empty: unlike the device-push provider, neither this nor loadService or startService below
     * calls a lifecycle method of the instance, and no config is read.
     */
    private static void unloadService(Object o) {

    }

    private static void loadService(Object o, IConfigManager manager) {

    }

    private static void startService(Object o) {

    }

    private static void injectPackageInnerService(Object o, IPackageInnerService service) {
        ((GameInfoCacheService)o).mPackageService = service;
    }

    /**
     * Given the instance o, returns a setter that casts the found service and assigns it; o must
     * be a GameInfoCacheService.
     */
    private static Action1 packageInnerServiceFinding(Object o) {
        return i -> injectPackageInnerService(o, (IPackageInnerService) i);
    }
    private static void injectUserService(Object o, IUserService service) {
        ((GameInfoCacheService)o).mUserService = service;
    }

    private static Action1 userServiceFinding(Object o) {
        return i -> injectUserService(o, (IUserService) i);
    }
}
