/*
 * Describes PayHelper to the service framework and lists the two services it depends on. Each
 * finding names a service type and a binder. Given the PayHelper instance, the binder returns an
 * action that stores the found service into one of PayHelper's package-private fields, which it
 * can assign because both classes share a package. The lifecycle actions cast to PayHelper and
 * forward to it, and load passes the pay section parsed as PayHelper.Config.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.helper.IPayHelper;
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

/**
 * Registers PayHelper as the IPayHelper of group "helper/pay"; it reads the "pay" section.
 */
public class Provider$com$dc$angry$inner$service$helper$PayHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<PayHelper> ip = new InstanceProvider<>(PayHelper::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Supplies mGatewayService, which every PayHelper request is sent through.
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", o -> gatewayServiceBinder(o)));
        // Supplies mUserService, which withUser reads for every request body.
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", o -> userServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        // Unlike the other two helpers, PayHelper is registered under a group
                        // path.
                        this.path = "helper/pay";
                        this.serviceType = IPayHelper.class;
                        this.extra = "";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }
                }
        };
    }

    /**
     * A null read keeps PayHelper's default, in which isNewPayApi is false.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((PayHelper) o).onServiceLoad(manager.read("pay", PayHelper.Config.class));
    }

    private static void startService(Object o) {
        ((PayHelper) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((PayHelper) o).onServiceUnload();
    }

    /**
     * Returns an action that, when given the found service, casts it and stores it on this
     * PayHelper.
     */
    private static Action1 gatewayServiceBinder(Object o) {
        return service -> ((PayHelper) o).mGatewayService = (IGatewayService) service;
    }

    private static Action1 userServiceBinder(Object o) {
        return service -> ((PayHelper) o).mUserService = (IUserService) service;
    }
}
