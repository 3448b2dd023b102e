/*
 * Generated registration that exposes ProtocolService as IProtocolService. The instance comes from
 * an InstanceProvider built on the no-argument constructor, and six dependency findings name the
 * service types to inject into it. Lifecycle hooks forward load, start and unload to that
 * instance, and the load hook first reads the "plugin_dc_protocol" config section as
 * ProtocolService.Config.
 */
package com.dc.angry.plugin_dc_protocol;

import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IProtocolService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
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
public class Provider$com$dc$angry$plugin_dc_protocol$ProtocolService implements IGenProvider {


    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<ProtocolService> ip = new InstanceProvider<>(ProtocolService::new);
        List<ServiceFindingMetadata<?>> findings = new ArrayList<>();
        // Each finding pairs a service type with a curried setter: given the ProtocolService
        // instance, it returns an action that stores the found service in one field, so the
        // dependencies arrive by field assignment rather than through the constructor.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> it -> ((ProtocolService) o).mAndroidService = it));
        findings.add(ServiceFindingMetadata.create("", IDeviceInnerService.class, "", o -> it -> ((ProtocolService) o).mDeviceInnerService = it));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", o -> it -> ((ProtocolService) o).mInnerService = it));
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", o -> it -> ((ProtocolService) o).mGatewayService = it));
        findings.add(ServiceFindingMetadata.create("", IBigDataMonitorService.class, "", o -> it -> ((ProtocolService) o).mBigDataMonitorService = it));
        // IPackageInnerService is listed twice, once per field, so both mInnerService and
        // mPackageInnerService receive a service of that type.
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", o -> it -> ((ProtocolService) o).mPackageInnerService = it));
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {
                path = "";
                serviceType = IProtocolService.class;
                extra = "";
                // Lookups go through ip rather than calling the constructor directly.
                serviceGetter = ip::getSingleTon;
                initialType = InitialType.JUST;
                serviceFindings = findings;
                // Only this plugin's own section is read and converted; every hook casts the
                // object it is given to ProtocolService, so it must be the instance supplied by
                // ip.
                onLoadAction = (o, config) -> ((ProtocolService) o).onServiceLoad(config.read("plugin_dc_protocol", ProtocolService.Config.class));
                onStartAction = o -> ((ProtocolService) o).onServiceStart();
                onUnloadAction = o -> ((ProtocolService) o).onServiceUnload();
            }
        }};
    }
}
