/*
 * Saves, reads and removes the region a gateway connects to, and also gives that region's id and
 * name directly.
 */
package com.dc.angry.abstraction.gateway.manager;

import com.dc.angry.api.gateway.IBaseGatewayService;

/**
 * Keeps the region a gateway uses.
 */
public interface IGatewayRegionInfoManager {
    void saveRegionInfo(IBaseGatewayService.RegionInfo regionInfo);

    IBaseGatewayService.RegionInfo getRegionInfo();

    void removeRegionInfo();

    int getCurrentRegionId();

    String getCurrentRegionName();
}
