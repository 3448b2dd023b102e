/*
 * Picks among long-link routes for game traffic over OkHttp WebSockets. The base class drives the
 * selection, and this subclass builds one WebsocketTransmitter per host and port.
 */
package com.dc.angry.game_gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.selector.AbsLonglinkWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.game_gateway.transmitter.WebsocketTransmitter
import okhttp3.WebSocket

class WebSocketWiringSelector(mWiringData: GatewayProtocolWiringData, timeoutConfig: TimeoutConfig, gatewayType: String)
    : AbsLonglinkWiringSelector<WebSocket>(mWiringData, timeoutConfig, gatewayType) {

    override fun isGame(): Boolean = true

    override fun createTransmitter(host: String, port: String, gatewayType: String): ITransmitter<WebSocket> {
        // Unlike the TCP selector, this passes no ping callback to the transmitter, and it ignores
        // gatewayType.
        return WebsocketTransmitter(host, port)
    }
}
