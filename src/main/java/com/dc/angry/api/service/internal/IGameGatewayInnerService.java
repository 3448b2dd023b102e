package com.dc.angry.api.service.internal;

import com.dc.angry.api.gateway.IBaseGatewayService;

/**
 * The game gateway as the SDK's own services see it.
 */
public interface IGameGatewayInnerService extends IBaseGatewayService {
}
