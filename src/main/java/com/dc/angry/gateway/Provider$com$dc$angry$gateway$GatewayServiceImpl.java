/*
 * Registers one lazily created GatewayServiceImpl under two service interfaces, the external
 * gateway service and its inner counterpart, for the service framework. Both metadata entries
 * share the same singleton getter, the same list of dependency findings and the same config key
 * "plugin_gateway_tcp", so load, start and unload always reach one instance. Each finding couples
 * a dependency interface with a factory that takes the service object and returns an Action1,
 * which writes the found dependency into the service's field. GatewayServiceImpl later relies on
 * these fields in onServiceStart and in its network listener.
 */
package com.dc.angry.gateway;

import com.dc.angry.abstraction.gateway.BaseGatewayService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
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

public class Provider$com$dc$angry$gateway$GatewayServiceImpl implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // The shared InstanceProvider makes both interface lookups resolve to the same
        // GatewayServiceImpl.
        InstanceProvider ip = new InstanceProvider<>(GatewayServiceImpl::new);

        // Built once and reused by both entries; each finding supplies a binder for the package,
        // migration and event manager dependencies.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", o -> packageInnerServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IMigrateDataHelper.class, "", o -> migrateDataHelperBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDCEventManagerService.class, "", o -> dcEventManagerBinder(o)));

        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IGatewayService.class;
                        extra = "";
                        serviceGetter = ip::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        // The config section "plugin_gateway_tcp" is read as
                        // BaseGatewayService.Config and passed to onServiceLoad, which feeds the
                        // route manager.
                        onLoadAction = (service, configManager) -> loadConfig(service, configManager);
                        onStartAction = service -> startService(service);
                        onUnloadAction = service -> unloadService(service);
                    }

                    void loadConfig(Object service, IConfigManager configManager) {
                        ((GatewayServiceImpl) service).onServiceLoad(configManager.read("plugin_gateway_tcp", BaseGatewayService.Config.class));
                    }

                    void startService(Object service) {
                        ((GatewayServiceImpl) service).onServiceStart();
                    }

                    void unloadService(Object service) {
                        ((GatewayServiceImpl) service).onServiceUnload();
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        // Differs from the first entry only in serviceType, so the inner interface
                        // shares the instance, config and hooks.
                        serviceType = IGatewayInnerService.class;
                        extra = "";
                        serviceGetter = ip::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (service, configManager) -> loadConfig(service, configManager);
                        onStartAction = service -> startService(service);
                        onUnloadAction = service -> unloadService(service);
                    }

                    void loadConfig(Object service, IConfigManager configManager) {
                        ((GatewayServiceImpl) service).onServiceLoad(configManager.read("plugin_gateway_tcp", BaseGatewayService.Config.class));
                    }

                    void startService(Object service) {
                        ((GatewayServiceImpl) service).onServiceStart();
                    }

                    void unloadService(Object service) {
                        ((GatewayServiceImpl) service).onServiceUnload();
                    }
                },
        };
    }

    /**
     * Assigns directly into the service's field; a target of another type fails the cast.
     */
    private static void bindPackageInnerService(Object service, IPackageInnerService mPackageInnerService) {
        ((GatewayServiceImpl) service).mPackageInnerService = mPackageInnerService;
    }

    /**
     * Returns a callback bound to this target that casts the found object before storing it.
     */
    private static Action1 packageInnerServiceBinder(Object target) {
        return found -> bindPackageInnerService(target, (IPackageInnerService) found);
    }

    private static void bindMigrateDataHelper(Object service, IMigrateDataHelper mMigrateDataHelper) {
        ((GatewayServiceImpl) service).mMigrateDataHelper = mMigrateDataHelper;
    }

    private static Action1 migrateDataHelperBinder(Object target) {
        return found -> bindMigrateDataHelper(target, (IMigrateDataHelper) found);
    }

    /**
     * Event manager binder; onServiceStart calls addEventAction on this field first, so it must be
     * bound before start.
     */
    private static Action1 dcEventManagerBinder(Object target) {
        return found -> bindDcEventManagerService(target, (IDCEventManagerService) found);
    }

    private static void bindDcEventManagerService(Object service, IDCEventManagerService dcEventManagerService) {
        ((GatewayServiceImpl) service).dcEventManagerService = dcEventManagerService;
    }
}
