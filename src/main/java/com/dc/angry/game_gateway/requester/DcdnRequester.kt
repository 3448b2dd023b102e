/*
 * Binds the base requester to DCDN. It takes the region's DCDN source item, wraps it in a
 * DcdnWiringSelector made once per requester, and reports protocol DCDN with isGame true.
 */
package com.dc.angry.game_gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.requester.BaseGatewayRequester
import com.dc.angry.abstraction.gateway.selector.IRouteWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.game_gateway.selector.DcdnWiringSelector

/**
 * The game gateway's requester over the region's DCDN hosts.
 */
class DcdnRequester(mRegionData: GatewayRouteRegionData) : BaseGatewayRequester<AbsHttpTransmitter>(mRegionData) {
    /**
     * Built in the initializer, so every getWiringSelector call returns this same selector.
     */
    private val wiringSelector = DcdnWiringSelector(mRegionData.getSourceItem(ProtocolType.DCDN))

    override fun getWiringSelector(): IRouteWiringSelector<out AbsHttpTransmitter> = wiringSelector

    override fun protocol(): ProtocolType = ProtocolType.DCDN

    override fun isGame(): Boolean = true
}
