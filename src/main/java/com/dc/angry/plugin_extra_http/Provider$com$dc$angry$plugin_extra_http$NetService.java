/*
 * Generated registration that exposes NetService as INetService through an InstanceProvider on its
 * no-argument constructor, with no injected dependencies. Lifecycle hooks are forwarded to the
 * instance, and on load the "plugin_extra_http" config section is read as NetService.Config.
 */
package com.dc.angry.plugin_extra_http;

import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * generated code. Don't modify
 */
public class Provider$com$dc$angry$plugin_extra_http$NetService implements IGenProvider {


    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<NetService> ip = new InstanceProvider<>(NetService::new);
        // The list stays empty because NetService has no fields to inject.
        List<ServiceFindingMetadata<?>> findings = new ArrayList<>();
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {
                path = "";
                serviceType = INetService.class;
                extra = "";
                serviceGetter = ip::getSingleTon;
                initialType = InitialType.JUST;
                serviceFindings = findings;
                onLoadAction = (o, config) -> ((NetService) o).onServiceLoad(config.read("plugin_extra_http", NetService.Config.class));
                onStartAction = o -> ((NetService) o).onServiceStart();
                onUnloadAction = o -> ((NetService) o).onServiceUnload();
            }
        }};
    }
}
