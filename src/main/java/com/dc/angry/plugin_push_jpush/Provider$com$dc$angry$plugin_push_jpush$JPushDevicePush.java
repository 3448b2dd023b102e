/*
 * Registers JPushDevicePush with the service framework as the IDevicePushService. init returns one
 * ServiceProviderMetadata telling the framework how to get the instance, which services to inject
 * and which lifecycle methods to call. Each lambda receives the service as a plain Object and
 * casts it back to JPushDevicePush.
 */
package com.dc.angry.plugin_push_jpush;

import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_push_jpush$JPushDevicePush implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider $ip = new InstanceProvider(JPushDevicePush::new);
        final List<ServiceFindingMetadata> $serviceFindingMetadata = new ArrayList<>();
        // Each finding pairs a service type with a curried callback: the outer lambda takes the
        // JPushDevicePush object and returns the callback that stores the found service in its
        // field.
        $serviceFindingMetadata.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (serviceObject$) -> (service$) -> setAndroidService(serviceObject$, service$)));
        $serviceFindingMetadata.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (serviceObject$) -> (service$) -> setDeviceService(serviceObject$, service$)));
        return new ServiceProviderMetadata[] {
            new ServiceProviderMetadata() {{
                 path = "";
                 serviceType = IDevicePushService.class;
                 extra = "";
                 // Every lifecycle action below casts whatever this getter produced back to
                 // JPushDevicePush.
                 serviceGetter = () -> $ip.getSingleTon();
                 initialType = InitialType.JUST;
                 serviceFindings = $serviceFindingMetadata;
                 // The config is read with an empty key as a plain Object, matching
                 // IServiceLifecycle<Object>; onServiceLoad does nothing with it.
                 onLoadAction = (serviceObject$, configManager$) -> ((JPushDevicePush) serviceObject$).onServiceLoad(configManager$.read("", Object.class));
                 onStartAction = (serviceObject$) -> ((JPushDevicePush) serviceObject$).onServiceStart();
                 onUnloadAction = (serviceObject$) -> ((JPushDevicePush) serviceObject$).onServiceUnload();
            }}
        };
    }

    /**
     * The setters are static and take Object so they fit the finding callbacks; any other object
     * type fails the cast with ClassCastException.
     */
    private static void setAndroidService(Object serviceObject, IAndroidService service) {
        ((JPushDevicePush) serviceObject).androidService = service;
    }

    private static void setDeviceService(Object serviceObject, IDeviceService service) {
        ((JPushDevicePush) serviceObject).deviceService = service;
    }
}
