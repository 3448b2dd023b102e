/*
 * Describes DevicePushWrapperService to the service framework as one ServiceProviderMetadata
 * entry. The entry supplies how to get the instance and the eight services it depends on. It also
 * supplies load, start and unload actions that cast the instance back to DevicePushWrapperService
 * and call its lifecycle methods. Each dependency is a ServiceFindingMetadata whose factory, given
 * the instance, returns an Action1 that casts the located service and writes it into the matching
 * package-private field. Because of these casts, the object passed in must be a
 * DevicePushWrapperService, or a ClassCastException follows.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IDevicePushWrapperService;
import com.dc.angry.api.service.internal.IEventInnerService;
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

public class Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService
        implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // InstanceProvider wraps the constructor reference, and serviceGetter below hands the
        // framework ip's getSingleTon, which leaves creation to it.
        InstanceProvider<DevicePushWrapperService> ip = new InstanceProvider<>(DevicePushWrapperService::new);

        // There is one entry per injected field. A dependency added to DevicePushWrapperService
        // needs both a field and an entry here, because nothing else here sets its field.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.gatewayServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.gatewayInnerServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.packageInnerServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.packageServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IEventInnerService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.eventInnerServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IDevicePushService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.devicePushServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.userServiceFinding(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (o) -> Provider$com$dc$angry$inner$service$internal$DevicePushWrapperService.deviceServiceFinding(o)));
        return  new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {{
                    path = "";
                    serviceType = IDevicePushWrapperService.class;
                    extra = "";
                    // This is a method reference, so the instance is fetched only when the
                    // framework calls serviceGetter, not while init runs.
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

    private static void unloadService(Object o) {
        ((DevicePushWrapperService)o).onServiceUnload( );
    }

    /**
     * Reads the config as a plain Object and passes it to onServiceLoad, which ignores it.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((DevicePushWrapperService)o).onServiceLoad(manager.read("", Object.class));
    }

    private static void startService(Object o) {
        ((DevicePushWrapperService)o).onServiceStart( );
    }

    private static void injectGatewayService(Object o, IGatewayService service) {
        ((DevicePushWrapperService)o).mGatewayService = service;
    }

    /**
     * Returns a setter bound to the instance o. The framework invokes it with the found service as
     * an Object, which is why the cast is needed.
     */
    private static Action1 gatewayServiceFinding(Object o) {
        return i -> injectGatewayService(o, (IGatewayService) i);
    }
    private static void injectGatewayInnerService(Object o, IGatewayInnerService service) {
        ((DevicePushWrapperService)o).mGatewayInnerService = service;
    }

    private static Action1 gatewayInnerServiceFinding(Object o) {
        return i -> injectGatewayInnerService(o, (IGatewayInnerService) i);
    }
    private static void injectPackageInnerService(Object o, IPackageInnerService service) {
        ((DevicePushWrapperService)o).mPackageInnerService = service;
    }

    private static Action1 packageInnerServiceFinding(Object o) {
        return i -> injectPackageInnerService(o, (IPackageInnerService) i);
    }
    /**
     * IPackageService goes into mPackagerService, while IPackageInnerService goes into
     * mPackageInnerService; the two field names are easy to confuse.
     */
    private static void injectPackageService(Object o, IPackageService service) {
        ((DevicePushWrapperService)o).mPackagerService = service;
    }

    private static Action1 packageServiceFinding(Object o) {
        return i -> injectPackageService(o, (IPackageService) i);
    }
    private static void injectEventInnerService(Object o, IEventInnerService service) {
        ((DevicePushWrapperService)o).mEventInnerService = service;
    }

    private static Action1 eventInnerServiceFinding(Object o) {
        return i -> injectEventInnerService(o, (IEventInnerService) i);
    }
    private static void injectDevicePushService(Object o, IDevicePushService service) {
        ((DevicePushWrapperService)o).mDevicePushService = service;
    }

    private static Action1 devicePushServiceFinding(Object o) {
        return i -> injectDevicePushService(o, (IDevicePushService) i);
    }
    private static void injectUserService(Object o, IUserService service) {
        ((DevicePushWrapperService)o).mUserService = service;
    }

    private static Action1 userServiceFinding(Object o) {
        return i -> injectUserService(o, (IUserService) i);
    }
    /**
     * Follows the same pattern as the other setters: cast o, assign the field, return nothing.
     */
    private static void injectDeviceService(Object o, IDeviceService service) {
        ((DevicePushWrapperService)o).mDeviceService = service;
    }

    private static Action1 deviceServiceFinding(Object o) {
        return i -> injectDeviceService(o, (IDeviceService) i);
    }
}
