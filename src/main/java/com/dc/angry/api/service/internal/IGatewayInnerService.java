/*
 * Adds getGameRegionId, the game's region id as a String, to IBaseGatewayService.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.gateway.IBaseGatewayService;

/**
 * The SDK gateway as the SDK's own services see it.
 */
public interface IGatewayInnerService extends IBaseGatewayService {
    String getGameRegionId();
}
