/*
 * Describes AccountService to the service registry as one entry for IAccountService. The getter
 * hands out one instance from ip, and the entry lists four services to inject: Android, user,
 * device and login helper. For each finding, the registry gets a binder that, given the
 * AccountService instance, returns an Action1 that stores the found service in a field. The load,
 * start and unload hooks cast the instance and forward to its lifecycle methods, and load passes
 * the config read at path "".
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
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
 * Registers AccountService as the IAccountService; the login helper decides its user center at start.
 */
public class Provider$com$dc$angry$inner$service$external$AccountService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Every getter call goes through this one InstanceProvider, so the same lazily built
        // AccountService is returned each time.
        InstanceProvider<AccountService> ip = new InstanceProvider<>(AccountService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each entry pairs a service type with a binder. The fields written by these binders must
        // stay package-visible, because this class assigns them directly.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", o -> userServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", ILoginHelper.class, "", o -> loginHelperBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IAccountService.class;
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
     * The config is read at path "" as plain Object and handed to onServiceLoad unchanged.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((AccountService) o).onServiceLoad(manager.read("", Object.class));
    }

    private static void startService(Object o) {
        ((AccountService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((AccountService) o).onServiceUnload();
    }

    private static Action1 androidServiceBinder(Object o) {
        // The cast assumes the registry passes this entry's own instance. Any other object would
        // throw ClassCastException, and the same holds for every binder here.
        return service -> ((AccountService) o).mAndroidService = (IAndroidService) service;
    }

    private static Action1 userServiceBinder(Object o) {
        return service -> ((AccountService) o).mUserService = (IUserService) service;
    }

    private static Action1 deviceServiceBinder(Object o) {
        return service -> ((AccountService) o).mDeviceService = (IDeviceService) service;
    }

    private static Action1 loginHelperBinder(Object o) {
        // The login helper arrives through the same path as the services above it.
        return service -> ((AccountService) o).mLoginHelper = (ILoginHelper) service;
    }
}
