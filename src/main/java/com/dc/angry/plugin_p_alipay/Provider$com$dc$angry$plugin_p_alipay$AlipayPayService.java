/*
 * Registers one AlipayPayService instance under two service types, IPayService and
 * ISocialPayService, each with extra "alipay". Both metadata entries share the same
 * InstanceProvider and the same empty findings list. Each entry carries its own copies of the
 * load, start and unload actions. Load reads the "plugin_p_alipay" section as
 * AlipayPayService.Config before calling onServiceLoad. If both entries' actions run, the single
 * instance is loaded and started twice, and the second start builds and prepares a new pay
 * delegate.
 */
package com.dc.angry.plugin_p_alipay;

import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.ISocialPayService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_p_alipay$AlipayPayService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // Both entries' serviceGetter lambdas capture this one provider, so the two service types
        // resolve to the same object.
        InstanceProvider<AlipayPayService> ip = new InstanceProvider<>(AlipayPayService::new);
        // No dependencies are declared, so this list stays empty and both entries share it.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IPayService.class;
                        this.extra = "alipay";
                        this.serviceGetter = () -> ip.getSingleTon();
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> invokeLoad(o, manager);
                        this.onStartAction = o -> invokeStart(o);
                        this.onUnloadAction = o -> invokeUnload(o);
                    }

                    private void invokeLoad(Object o, IConfigManager manager) {
                        // The section is parsed into Config by the manager; the cast only restates
                        // the type requested.
                        AlipayPayService.Config verifyConfig = (AlipayPayService.Config) manager.read("plugin_p_alipay", AlipayPayService.Config.class);
                        ((AlipayPayService) o).onServiceLoad(verifyConfig);
                    }

                    private void invokeStart(Object o) {
                        ((AlipayPayService) o).onServiceStart();
                    }

                    private void invokeUnload(Object o) {
                        ((AlipayPayService) o).onServiceUnload();
                    }
    
                },
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        // Only the service type differs from the first entry; the extra, getter
                        // and lifecycle handling are the same.
                        this.serviceType = ISocialPayService.class;
                        this.extra = "alipay";
                        this.serviceGetter = () -> ip.getSingleTon();
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> invokeLoad(o, manager);
                        this.onStartAction = o -> invokeStart(o);
                        this.onUnloadAction = o -> invokeUnload(o);
                    }

                    private void invokeLoad(Object o, IConfigManager manager) {
                        AlipayPayService.Config verifyConfig = (AlipayPayService.Config) manager.read("plugin_p_alipay", AlipayPayService.Config.class);
                        ((AlipayPayService) o).onServiceLoad(verifyConfig);
                    }

                    private void invokeStart(Object o) {
                        ((AlipayPayService) o).onServiceStart();
                    }

                    private void invokeUnload(Object o) {
                        ((AlipayPayService) o).onServiceUnload();
                    }
    
                }
        };
    }

    
}
