/*
 * Game-gateway requester over the region's WEBSOCKET source item. Its selector yields transmitters
 * around an OkHttp WebSocket and uses the TimeoutConfig passed in, labelled "game".
 */
package com.dc.angry.game_gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.requester.BaseGatewayRequester
import com.dc.angry.abstraction.gateway.selector.IRouteWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.game_gateway.selector.WebSocketWiringSelector
import okhttp3.WebSocket

/**
 * The game gateway's requester over the region's WebSocket (WSS /websocket).
 */
class WebSocketRequester(mRegionData: GatewayRouteRegionData, timeoutConfig: TimeoutConfig) : BaseGatewayRequester<ITransmitter<WebSocket>>(mRegionData) {
    /**
     * Built once at construction, so getWiringSelector always returns this same instance.
     */
    private val wiringSelector = WebSocketWiringSelector(mRegionData.getSourceItem(ProtocolType.WEBSOCKET), timeoutConfig, "game")

    override fun getWiringSelector(): IRouteWiringSelector<out ITransmitter<WebSocket>> = wiringSelector

    /**
     * Reports WEBSOCKET explicitly, unlike TcpRequester, which leaves protocol() to its base
     * class.
     */
    override fun protocol(): ProtocolType = ProtocolType.WEBSOCKET

    override fun isGame(): Boolean = true
}
