/*
 * Game-gateway requester over DCRPC, whose selector is built from the region's DCRPC source item,
 * the given TimeoutConfig and the label "game". It extends BaseGatewayTcpRequester and does not
 * override protocol(), so that base class decides the protocol.
 */
package com.dc.angry.game_gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.requester.BaseGatewayTcpRequester
import com.dc.angry.abstraction.gateway.selector.IRouteWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.game_gateway.selector.TcpWiringSelector
import com.dc.angry.sdk_client.client.INClient

/**
 * The game gateway's requester over the region's TCP long link (DCRPC).
 */
class TcpRequester(mRegionData: GatewayRouteRegionData, timeoutConfig: TimeoutConfig) : BaseGatewayTcpRequester(mRegionData) {
    /**
     * The selector is created once per requester, and its timeouts are fixed when the requester is
     * constructed.
     */
    private val wiringSelector = TcpWiringSelector(mRegionData.getSourceItem(ProtocolType.DCRPC), timeoutConfig, "game")

    override fun getWiringSelector(): IRouteWiringSelector<out ITransmitter<INClient>> = wiringSelector

    override fun isGame(): Boolean = true
}
