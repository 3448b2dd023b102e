/*
 * Binds the base requester to HTTPS. It takes the region's HTTPS source item, wraps it in an
 * HttpsWiringSelector made once per requester, and reports protocol HTTPS with isGame true.
 */
package com.dc.angry.game_gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.requester.BaseGatewayRequester
import com.dc.angry.abstraction.gateway.selector.IRouteWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.game_gateway.selector.HttpsWiringSelector

/**
 * The game gateway's requester over the region's HTTPS hosts.
 */
class HttpsRequester(mRegionData: GatewayRouteRegionData) : BaseGatewayRequester<AbsHttpTransmitter>(mRegionData) {
    /**
     * Built in the initializer, so every getWiringSelector call returns this same selector.
     */
    private val wiringSelector = HttpsWiringSelector(mRegionData.getSourceItem(ProtocolType.HTTPS))

    override fun getWiringSelector(): IRouteWiringSelector<out AbsHttpTransmitter> = wiringSelector

    override fun protocol(): ProtocolType = ProtocolType.HTTPS

    override fun isGame(): Boolean = true
}
