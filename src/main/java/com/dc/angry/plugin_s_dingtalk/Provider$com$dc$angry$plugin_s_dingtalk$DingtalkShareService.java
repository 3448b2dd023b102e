/*
 * Registers DingtalkShareService as an IShareService under the extra dingtalk, the key
 * DingtalkShareActivity uses to find it. A single finding injects IAndroidService into
 * mAndroidService through the static setter. The load, start and unload actions cast the service
 * object back to DingtalkShareService and forward to its lifecycle methods.
 */
package com.dc.angry.plugin_s_dingtalk;

import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
public class Provider$com$dc$angry$plugin_s_dingtalk$DingtalkShareService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider $ip = new InstanceProvider(DingtalkShareService::new);
        final List<ServiceFindingMetadata> $serviceFindingMetadata = new ArrayList<>();
        $serviceFindingMetadata.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (serviceObject$) -> (service$) -> setAndroidService(serviceObject$, service$)));
        return new ServiceProviderMetadata[] {
            new ServiceProviderMetadata() {{
                 path = "";
                 serviceType = IShareService.class;
                 // All share plugins register the same IShareService type, so this extra tells
                 // this registration apart from others such as the weibo one.
                 extra = "dingtalk";
                 serviceGetter = () -> $ip.getSingleTon();
                 initialType = InitialType.JUST;
                 serviceFindings = $serviceFindingMetadata;
                 // The config is read with an empty key as a plain Object, unlike the Weibo
                 // registration, which reads a typed Config under its own key.
                 onLoadAction = (serviceObject$, configManager$) -> ((DingtalkShareService) serviceObject$).onServiceLoad(configManager$.read("", Object.class));
                 onStartAction = (serviceObject$) -> ((DingtalkShareService) serviceObject$).onServiceStart();
                 onUnloadAction = (serviceObject$) -> ((DingtalkShareService) serviceObject$).onServiceUnload();
            }}
        };
    }

    // Writes the package-private field directly; an object that is not a DingtalkShareService
    // fails with ClassCastException.
    private static void setAndroidService(Object serviceObject, IAndroidService androidService) {
        ((DingtalkShareService)serviceObject).mAndroidService = androidService;
    }
}
