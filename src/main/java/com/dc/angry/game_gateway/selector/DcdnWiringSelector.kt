/*
 * HTTP wiring selector for DCDN. The base selector supplies host, port and timeout, and this class
 * turns them into a DCDNTransmitter, with the timeout taken from the game route config.
 */
package com.dc.angry.game_gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.abstraction.gateway.selector.AbsGatewayHttpWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.abstraction.gateway.transmitter.DCDNTransmitter
import com.dc.angry.game_gateway.config.GameRouteManager

class DcdnWiringSelector(wiringData: GatewayProtocolWiringData) : AbsGatewayHttpWiringSelector(wiringData) {
    override fun createTransmitter(host: String, port: String, timeout: Int): AbsHttpTransmitter {
        return DCDNTransmitter(host, port, timeout)
    }

    override fun getTimeout(): Int {
        // Only a null result falls back to DEFAULT_RW_TIMEOUT converted to Int. A dcdn_timeout of
        // 0 or a negative value is returned unchanged.
        return GameRouteManager.getDCDNConfig()?.dcdn_timeout ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt()
    }

    override fun isGame(): Boolean = true
}
