/*
 * Tells the service framework how to build QQLoginService, the ILoginService registered with extra
 * "qq", and wires seven services into it. Each finding pairs a service type, plus a name for the
 * social login, with a binder. Each binder returns a setter that casts the found service and
 * writes it into the matching package-visible field of the QQLoginService instance. No config is
 * read and the load, start and unload actions are empty, so injection is all this entry does to
 * the instance.
 */
package com.dc.angry.plugin_l_qq;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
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
 * Registers QQLoginService as the ILoginService "qq"; it logs in through the ISocialLoginService "qq".
 */
public class Provider$com$dc$angry$plugin_l_qq$QQLoginService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<QQLoginService> ip = new InstanceProvider<>(QQLoginService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // This is the only finding that gives a name, "qq", for ISocialLoginService; the other six
        // give none.
        findings.add(ServiceFindingMetadata.create("", ISocialLoginService.class, "qq", o -> qqSocialLoginServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", o -> userServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", o -> gatewayServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", ILoginHelper.class, "", o -> loginHelperBinder(o)));
        findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", o -> notifyServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = ILoginService.class;
                        this.extra = "qq";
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
     * No config section is read, unlike the DataProcessorService provider, which reads
     * "data_processor".
     */
    private static void loadService(Object o, IConfigManager manager) {
    }

    private static void startService(Object o) {
    }

    private static void unloadService(Object o) {
    }

    private static Action1 qqSocialLoginServiceBinder(Object o) {
        // All seven binders share one shape: cast the target to QQLoginService, cast the found
        // service to the field's type and assign it. A finding added above needs a binder and a
        // field like these.
        return service -> ((QQLoginService) o).mQQSocialLoginService = (ISocialLoginService) service;
    }

    private static Action1 androidServiceBinder(Object o) {
        return service -> ((QQLoginService) o).mAndroidService = (IAndroidService) service;
    }

    private static Action1 userServiceBinder(Object o) {
        return service -> ((QQLoginService) o).mUserService = (IUserService) service;
    }

    private static Action1 deviceServiceBinder(Object o) {
        return service -> ((QQLoginService) o).mDeviceService = (IDeviceService) service;
    }

    private static Action1 gatewayServiceBinder(Object o) {
        return service -> ((QQLoginService) o).mGatewayService = (IGatewayService) service;
    }

    private static Action1 loginHelperBinder(Object o) {
        return service -> ((QQLoginService) o).mLoginHelper = (ILoginHelper) service;
    }

    private static Action1 notifyServiceBinder(Object o) {
        // Until the framework applies these setters, the seven fields hold null.
        return service -> ((QQLoginService) o).mNotifyService = (INotifyService) service;
    }
}
