/*
 * Registers SobotCustomerService with the service framework as the provider of ICustomerService.
 * The instance comes from an InstanceProvider built on the class constructor, and the framework
 * obtains it through getSingleTon. Five service findings each pair a dependency interface with a
 * binder that writes the found service into a package-private field of that instance.
 * IPackageInnerService is requested twice, once for innerService and once for
 * mPackageInnerService. The load, start and unload hooks cast the instance and forward to its
 * lifecycle methods; the load hook first reads the "plugin_servant_sobot" config section into
 * SobotCustomerService.Config.
 */
package com.dc.angry.plugin_servant_sobot;

import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGameInfoCacheService;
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

public class Provider$com$dc$angry$plugin_servant_sobot$SobotCustomerService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // The constructor reference is only stored here; the provider decides when to call it.
        final InstanceProvider ip = new InstanceProvider<SobotCustomerService>(SobotCustomerService::new);
        final List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding maps the target object to an Action1 from a bind method, so the framework
        // can inject the located service into that object.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", obj -> bindAndroidService(obj)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", obj -> bindDeviceService(obj)));
        findings.add(ServiceFindingMetadata.create("", IGameInfoCacheService.class, "", obj -> bindGameInfoCacheService(obj)));
        // The same interface is found a second time on the next line; showCustomerService reads
        // only mPackageInnerService, so both findings are needed to fill both fields.
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", obj -> bindInnerService(obj)));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", obj -> bindPackageInnerService(obj)));
        // An anonymous subclass whose instance initializer fills the metadata fields, so the hook
        // lambdas can call the private helpers declared in it.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {
                path = "";
                serviceType = ICustomerService.class;
                extra = "";
                serviceGetter = ip::getSingleTon;
                // JUST is passed through to the framework as stated.
                initialType = InitialType.JUST;
                serviceFindings = findings;
                // Every hook casts obj to SobotCustomerService, so handing any other object to a
                // hook throws ClassCastException.
                onLoadAction = (obj, configManager) -> loadConfig(obj, configManager);
                onStartAction = obj -> startService(obj);
                onUnloadAction = obj -> unloadService(obj);
            }

            private void loadConfig(Object obj, IConfigManager configManager) {
                ((SobotCustomerService) obj).onServiceLoad(configManager.read("plugin_servant_sobot", SobotCustomerService.Config.class));
            }

            private void startService(Object obj) {
                ((SobotCustomerService) obj).onServiceStart();
            }

            private void unloadService(Object obj) {
                ((SobotCustomerService) obj).onServiceUnload();
            }
        }};
    }

    /**
     * The setters assign package-private fields directly, which only works because this class
     * shares the service's package.
     */
    private static void setAndroidService(Object obj, IAndroidService service) {
        ((SobotCustomerService) obj).androidService = service;
    }

    /**
     * The returned action captures obj, so each call of the action injects into that same
     * instance.
     */
    private static Action1<IAndroidService> bindAndroidService(Object obj) {
        return service -> setAndroidService(obj, service);
    }

    private static void setDeviceService(Object obj, IDeviceService service) {
        ((SobotCustomerService) obj).deviceService = service;
    }

    private static Action1<IDeviceService> bindDeviceService(Object obj) {
        return service -> setDeviceService(obj, service);
    }

    private static void setGameInfoCacheService(Object obj, IGameInfoCacheService service) {
        ((SobotCustomerService) obj).mGameInfoCacheService = service;
    }

    private static Action1<IGameInfoCacheService> bindGameInfoCacheService(Object obj) {
        return service -> setGameInfoCacheService(obj, service);
    }

    private static void setInnerService(Object obj, IPackageInnerService service) {
        ((SobotCustomerService) obj).innerService = service;
    }

    private static Action1<IPackageInnerService> bindInnerService(Object obj) {
        return service -> setInnerService(obj, service);
    }

    private static void setPackageInnerService(Object obj, IPackageInnerService service) {
        ((SobotCustomerService) obj).mPackageInnerService = service;
    }

    private static Action1<IPackageInnerService> bindPackageInnerService(Object obj) {
        return service -> setPackageInnerService(obj, service);
    }

}
