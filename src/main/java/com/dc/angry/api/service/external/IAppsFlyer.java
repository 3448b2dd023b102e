package com.dc.angry.api.service.external;

/**
 * AppsFlyer attribution as the monitors see it.
 */
public interface IAppsFlyer {

    /**
     * This install's AppsFlyer id, "" until the AppsFlyer SDK has started.
     */
    String getAppsflyerId();
}
