/*
 * Fixes the transmitter type to one carrying an INClient and reports DCRPC as the protocol;
 * subclasses still supply the wiring selector and say whether they serve the game gateway.
 */
package com.dc.angry.abstraction.gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.sdk_client.client.INClient

/**
 * A requester over a region's TCP long link (DCRPC).
 */
abstract class BaseGatewayTcpRequester(mRegionData: GatewayRouteRegionData) : BaseGatewayRequester<ITransmitter<INClient>>(mRegionData) {
    override fun protocol(): ProtocolType = ProtocolType.DCRPC
}
