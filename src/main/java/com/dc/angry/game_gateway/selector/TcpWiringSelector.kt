/*
 * Picks among long-link routes for game traffic over raw TCP. The base class runs the selection,
 * and this subclass only marks itself as game and builds one GameTcpTransmitter per candidate host
 * and port.
 */
package com.dc.angry.game_gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.selector.AbsLonglinkWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.game_gateway.transmitter.GameTcpTransmitter
import com.dc.angry.sdk_client.client.INClient

class TcpWiringSelector(mWiringData: GatewayProtocolWiringData, timeoutConfig: TimeoutConfig, gatewayType: String)
    : AbsLonglinkWiringSelector<INClient>(mWiringData, timeoutConfig, gatewayType) {

    override fun isGame(): Boolean = true

    override fun createTransmitter(host: String, port: String, gatewayType: String): ITransmitter<INClient> {
        // The ping callback uses the gatewayType passed to this call, not the constructor's. Each
        // transmitter's ping tuple goes to the inherited pingHelper's superPing, tagged with that
        // type.
        return GameTcpTransmitter(host, port) { tuple -> pingHelper.superPing(tuple, gatewayType) }
    }
}
