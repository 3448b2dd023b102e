/*
 * Registers WeiboShareService as an IShareService under the extra weibo, injects IAndroidService
 * into its mAndroidService field and wires the load, start and unload hooks. onServiceLoad
 * receives a WeiboShareService.Config read from the plugin_s_weibo key. onServiceStart reads
 * fields of that config once the agree-protocol event fires, so the config has to be loaded by
 * then.
 */
package com.dc.angry.plugin_s_weibo;

import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_s_weibo$WeiboShareService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider $ip = new InstanceProvider(WeiboShareService::new);
        final List<ServiceFindingMetadata> $serviceFindingMetadata = new ArrayList<>();
        $serviceFindingMetadata.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (serviceObject$) -> (service$) -> setAndroidService(serviceObject$, service$)));
        return new ServiceProviderMetadata[] {
            new ServiceProviderMetadata() {{
                 path = "";
                 serviceType = IShareService.class;
                 extra = "weibo";
                 serviceGetter = () -> $ip.getSingleTon();
                 initialType = InitialType.JUST;
                 serviceFindings = $serviceFindingMetadata;
                 // Config binds APP_KEY, REDIRECT_URL and SCOPE through the fastjson annotations
                 // on its constructor.
                 onLoadAction = (serviceObject$, configManager$) -> ((WeiboShareService) serviceObject$).onServiceLoad(configManager$.read("plugin_s_weibo", WeiboShareService.Config.class));
                 onStartAction = (serviceObject$) -> ((WeiboShareService) serviceObject$).onServiceStart();
                 onUnloadAction = (serviceObject$) -> ((WeiboShareService) serviceObject$).onServiceUnload();
            }}
        };
    }

    /**
     * Writes the package-private field directly; an object that is not a WeiboShareService fails
     * with ClassCastException.
     */
    private static void setAndroidService(Object serviceObject, IAndroidService androidService) {
        ((WeiboShareService)serviceObject).mAndroidService = androidService;
    }
}
