/*
 * Builds the registration metadata for AppsFlyerMonitorService, offered as IAppsFlyer with an
 * empty extra. Like the core provider, it asks for the IAndroidService and the IDeviceService and
 * writes each found service into the instance's androidService and deviceService fields. Its
 * lifecycle actions have empty bodies, so no config is read and the instance's own load, start and
 * unload methods are never called from here.
 */
package com.dc.angry.plugin_m_appsflyer.monitor;

import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_m_appsflyer$monitor$AppsFlyerMonitorService implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
    InstanceProvider ip = new InstanceProvider(() -> new AppsFlyerMonitorService());
    List<ServiceFindingMetadata> findings = new ArrayList<>();
    findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidFinding(o))) ;
    findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceFinding(o))) ;
    return new ServiceProviderMetadata[]{
      new ServiceProviderMetadata() {

      {
        path = "";
        serviceType = IAppsFlyer.class;
        extra = "";
        // The getter and both bind methods treat the instance as AppsFlyerMonitorService, so ip's
        // factory must produce that type.
        serviceGetter = () -> ip.getSingleTon();
        initialType = InitialType.JUST;
        serviceFindings = findings;
          onLoadAction = (o, manager) -> {
          loadConfig(o, manager);
        };  onStartAction = o -> {
          startService(o);
        };  onUnloadAction = o -> {
          unloadService(o);
        };
    }
        // Unlike the core provider, this ignores both manager and o, so the only setup the
        // instance gets from this provider comes through the two findings.
        private void  loadConfig(Object o, IConfigManager manager) {
        }

        private void  startService(Object o) {
        }

        private void  unloadService(Object o) {
        }
    }};
  }
  private static void bindAndroidService(Object cls, IAndroidService iAndroidService) {
    ((AppsFlyerMonitorService)cls).androidService = iAndroidService;
  }

  private static Action1 androidFinding(Object o) {
    return service -> bindAndroidService(o, (IAndroidService) service);
  }

  private static Action1 deviceFinding(Object o) {
    return service -> bindDeviceService(o, (IDeviceService) service);
  }

  private static void bindDeviceService(Object cls, IDeviceService iDeviceService) {
    ((AppsFlyerMonitorService)cls).deviceService = iDeviceService;
  }
}
