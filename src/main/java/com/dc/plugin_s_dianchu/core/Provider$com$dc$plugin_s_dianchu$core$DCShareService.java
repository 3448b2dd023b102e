/*
 * Registers DCShareService with the service dispatcher as an IShareService under the extra
 * "dianchu", with one instance built lazily by an InstanceProvider. Before the service is used,
 * the dispatcher resolves three findings (IAndroidService, IDeviceService, IPackageInnerService).
 * Each finding's binder writes its result straight into a package-visible field of that instance.
 * The lifecycle hooks then cast the instance back to DCShareService and forward load (with the
 * config read from the manager), start and unload.
 */
package com.dc.plugin_s_dianchu.core;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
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
 * Registers DCShareService as the IShareService "dianchu": the dialog of every share channel present.
 */
public class Provider$com$dc$plugin_s_dianchu$core$DCShareService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // DCShareService::new is only a factory; the instance comes from getSingleTon, which the
        // dispatcher tests rely on to yield one shared object.
        InstanceProvider<DCShareService> ip = new InstanceProvider<>(DCShareService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding maps the instance to an Action1 that takes the found service, so binding
        // happens per instance rather than through static state.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", o -> packageInnerServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IShareService.class;
                        this.extra = "dianchu";
                        this.serviceGetter = ip::getSingleTon;
                        // InitialType.JUST is the same initial type the dispatcher tests use for
                        // Probe, where load and start are each counted once.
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
     * The config comes back untyped as Object, and DCShareService.onServiceLoad receives it as is.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((DCShareService) o).onServiceLoad(manager.read("", Object.class));
    }

    private static void startService(Object o) {
        ((DCShareService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((DCShareService) o).onServiceUnload();
    }

    /**
     * The cast to IAndroidService fails with ClassCastException if the dispatcher hands over any
     * other type; ShareRequestListener later reads this field to show its toast.
     */
    private static Action1 androidServiceBinder(Object o) {
        return service -> ((DCShareService) o).mAndroidService = (IAndroidService) service;
    }

    private static Action1 deviceServiceBinder(Object o) {
        return service -> ((DCShareService) o).mDeviceService = (IDeviceService) service;
    }

    private static Action1 packageInnerServiceBinder(Object o) {
        return service -> ((DCShareService) o).mPackageInnerService = (IPackageInnerService) service;
    }
}
