/*
 * Registers one lazily created GameGatewayServiceImpl under two service interfaces, the external
 * game gateway service and its inner counterpart, and tells the service framework how to wire and
 * drive it. Both metadata entries share the same singleton getter, the same dependency findings
 * and the same config key, so every hook acts on one instance. Each finding pairs a dependency
 * interface with a binder factory that receives the service object and returns an Action1, which
 * stores the found dependency into the matching field. The load hook reads the
 * "plugin_gateway_game_tcp" config before the start and unload hooks call into the same instance.
 */
package com.dc.angry.game_gateway;

import com.dc.angry.abstraction.gateway.BaseGatewayService;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.api.service.internal.IGameGatewayInnerService;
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

public class Provider$com$dc$angry$game_gateway$GameGatewayServiceImpl implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // One InstanceProvider backs both entries, so whichever interface is resolved first
        // creates the instance and the other resolves to the same object.
        InstanceProvider ip = new InstanceProvider<>(GameGatewayServiceImpl::new);

        // The list is built once and shared by both entries; each element names a dependency type
        // and a factory that turns the target service into an Action1 for the found dependency.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", o -> packageInnerServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IMigrateDataHelper.class, "", o -> migrateDataHelperBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDCEventManagerService.class, "", o -> dcEventManagerBinder(o)));

        // The two entries differ only in serviceType, so both interfaces lead to the same object,
        // config and lifecycle calls.
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IGameGatewayService.class;
                        extra = "";
                        serviceGetter = ip::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        // The config is read under the key "plugin_gateway_game_tcp" and
                        // deserialized as BaseGatewayService.Config before being handed to
                        // onServiceLoad.
                        onLoadAction = (service, configManager) -> loadConfig(service, configManager);
                        onStartAction = service -> startService(service);
                        onUnloadAction = service -> unloadService(service);
                    }

                    void loadConfig(Object service, IConfigManager configManager) {
                        ((GameGatewayServiceImpl) service).onServiceLoad(configManager.read("plugin_gateway_game_tcp", BaseGatewayService.Config.class));
                    }

                    void startService(Object service) {
                        ((GameGatewayServiceImpl) service).onServiceStart();
                    }

                    void unloadService(Object service) {
                        ((GameGatewayServiceImpl) service).onServiceUnload();
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        // This entry exposes the inner interface; its hooks cast to
                        // GameGatewayServiceImpl just as the first entry does, so the object from
                        // ip must be that type.
                        serviceType = IGameGatewayInnerService.class;
                        extra = "";
                        serviceGetter = ip::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (service, configManager) -> loadConfig(service, configManager);
                        onStartAction = service -> startService(service);
                        onUnloadAction = service -> unloadService(service);
                    }

                    void loadConfig(Object service, IConfigManager configManager) {
                        ((GameGatewayServiceImpl) service).onServiceLoad(configManager.read("plugin_gateway_game_tcp", BaseGatewayService.Config.class));
                    }

                    void startService(Object service) {
                        ((GameGatewayServiceImpl) service).onServiceStart();
                    }

                    void unloadService(Object service) {
                        ((GameGatewayServiceImpl) service).onServiceUnload();
                    }
                },
        };
    }

    /**
     * Writes straight into the service's field, so the cast fails if the target is not a
     * GameGatewayServiceImpl.
     */
    private static void bindPackageInnerService(Object service, IPackageInnerService mPackageInnerService) {
        ((GameGatewayServiceImpl) service).mPackageInnerService = mPackageInnerService;
    }

    /**
     * Captures the target now and returns a callback that casts the found object and binds it when
     * the framework supplies the dependency.
     */
    private static Action1 packageInnerServiceBinder(Object target) {
        return found -> bindPackageInnerService(target, (IPackageInnerService) found);
    }

    private static void bindMigrateDataHelper(Object service, IMigrateDataHelper mMigrateDataHelper) {
        ((GameGatewayServiceImpl) service).mMigrateDataHelper = mMigrateDataHelper;
    }

    private static Action1 migrateDataHelperBinder(Object target) {
        return found -> bindMigrateDataHelper(target, (IMigrateDataHelper) found);
    }

    /**
     * Same pattern as the other binders, but for the event manager, which onServiceStart uses
     * first.
     */
    private static Action1 dcEventManagerBinder(Object target) {
        return found -> bindDcEventManagerService(target, (IDCEventManagerService) found);
    }

    private static void bindDcEventManagerService(Object service, IDCEventManagerService dcEventManagerService) {
        ((GameGatewayServiceImpl) service).dcEventManagerService = dcEventManagerService;
    }
}
