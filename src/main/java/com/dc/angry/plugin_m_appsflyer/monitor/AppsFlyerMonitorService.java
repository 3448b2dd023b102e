/*
 * Reads the UID from the AppsFlyerLib singleton on each call, using the Android service's context,
 * so androidService must be set first.
 */
package com.dc.angry.plugin_m_appsflyer.monitor;

import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * Gives the monitors AppsFlyer's id of this install.
 */
@ServiceProvider(IAppsFlyer.class)
public class AppsFlyerMonitorService implements IAppsFlyer {

    IAndroidService androidService;
    IDeviceService deviceService;

    @Override
    public String getAppsflyerId() {
        String id = AppsFlyerLib.getInstance().getAppsFlyerUID(androidService.getContext());
        // A null UID becomes "", so callers never see null.
        return id == null ? "" : id;
    }
}
