/*
 * Provides the TCP gateway requester, whose wiring selector is built once from the region's DCRPC
 * source item with the given timeouts and gateway type "sdk"; it reports itself as not a game
 * requester.
 */
package com.dc.angry.gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.requester.BaseGatewayTcpRequester
import com.dc.angry.abstraction.gateway.selector.IRouteWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.gateway.selector.TcpWiringSelector
import com.dc.angry.sdk_client.client.INClient

class TcpGatewayRequester(mRegionData: GatewayRouteRegionData,timeoutConfig: TimeoutConfig)
    : BaseGatewayTcpRequester(mRegionData) {
    /**
     * Built at construction, so every getWiringSelector call returns this same selector instance.
     */
    private val wiringSelector = TcpWiringSelector(mRegionData.getSourceItem(ProtocolType.DCRPC),timeoutConfig,"sdk")
    override fun getWiringSelector(): IRouteWiringSelector<out ITransmitter<INClient>> {
        return wiringSelector
    }

    override fun isGame(): Boolean {
        return false
    }
}
