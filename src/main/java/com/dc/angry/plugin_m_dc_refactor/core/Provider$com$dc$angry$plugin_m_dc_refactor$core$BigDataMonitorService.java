/*
 * Registers BigDataMonitorService with the service framework as one provider entry under
 * IBigDataMonitorService, whose instance is handed out through a shared InstanceProvider. Five
 * dependency findings each pair an interface type with a binder. A binder, given the service
 * object, returns an action that casts the found service and stores it in the matching field of
 * BigDataMonitorService. The load, start and unload actions cast the object back to
 * BigDataMonitorService and forward to its lifecycle methods. Load first reads the
 * "plugin_m_dc_refactor" config section as BigDataMonitorService.Config.
 */
package com.dc.angry.plugin_m_dc_refactor.core;

import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDoMonitorService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_m_dc_refactor$core$BigDataMonitorService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // One provider object backs serviceGetter, so every lookup of this entry goes through the
        // same getSingleTon call.
        InstanceProvider<BigDataMonitorService> ip = new InstanceProvider<>(BigDataMonitorService::new);
        // Each finding names a dependency by interface with empty path and extra strings; the
        // framework supplies the service object to the binder, then the found dependency to the
        // returned action.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "", o -> packageServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDoMonitorService.class, "", o -> logServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IAppsFlyer.class, "", o -> appsFlyerBinder(o)));
        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IBigDataMonitorService.class;
                        this.extra = "";
                        // Deferred through a lambda, so the instance is fetched only when the
                        // framework asks for it rather than while this metadata is built.
                        this.serviceGetter = () -> ip.getSingleTon();
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        // The framework's config manager is passed through so invokeLoad can read
                        // this plugin's section before the service sees it.
                        this.onLoadAction = (o, manager) -> invokeLoad(o, manager);
                        this.onStartAction = o -> invokeStart(o);
                        this.onUnloadAction = o -> invokeUnload(o);
                    }

                    // The cast holds as long as o is the object from serviceGetter; a missing or
                    // malformed section reaches onServiceLoad as whatever manager.read returns.
                    private void invokeLoad(Object o, IConfigManager manager) {
                        ((BigDataMonitorService) o).onServiceLoad(manager.read("plugin_m_dc_refactor", BigDataMonitorService.Config.class));
                    }

                    private void invokeStart(Object o) {
                        ((BigDataMonitorService) o).onServiceStart();
                    }

                    private void invokeUnload(Object o) {
                        ((BigDataMonitorService) o).onServiceUnload();
                    }
    
                }
        };
    }


    /**
     * Writes straight into a non-private field of BigDataMonitorService, which only works because
     * this provider sits in the same package.
     */
    private static void injectDeviceService(Object o, IDeviceService deviceService) {
        BigDataMonitorService _o = (BigDataMonitorService) (o);
        _o.deviceService = deviceService;
    }

    /**
     * The returned action closes over the service object o; when the found dependency s is not an
     * IDeviceService, the cast throws ClassCastException.
     */
    private static Action1 deviceServiceBinder(Object o) {
        return s -> {
            injectDeviceService(o, (IDeviceService) s);
        };
    }

    private static void injectAndroidService(Object o, IAndroidService androidService) {
        BigDataMonitorService _o = (BigDataMonitorService) (o);
        _o.androidService = androidService;
    }

    private static Action1 androidServiceBinder(Object o) {
        return s -> {
            injectAndroidService(o, (IAndroidService) s);
        };
    }

    private static void injectPackageService(Object o, IPackageService packageService) {
        BigDataMonitorService _o = (BigDataMonitorService) (o);
        _o.packageService = packageService;
    }

    private static Action1 packageServiceBinder(Object o) {
        return s -> {
            injectPackageService(o, (IPackageService) s);
        };
    }

    private static void injectLogService(Object o, IDoMonitorService logService) {
        BigDataMonitorService _o = (BigDataMonitorService) (o);
        _o.logService = logService;
    }

    private static Action1 logServiceBinder(Object o) {
        return s -> {
            injectLogService(o, (IDoMonitorService) s);
        };
    }

    /**
     * Follows the same binder pattern as the others, although here it is declared before its
     * injector.
     */
    private static Action1 appsFlyerBinder(Object o) {
        return e -> {
            injectAppsFlyer(o, (IAppsFlyer) e);
        };
    }

    private static void injectAppsFlyer(Object o, IAppsFlyer appsFlyer) {
        BigDataMonitorService _o = (BigDataMonitorService) (o);
        _o.appsFlyer = appsFlyer;
    }

}
