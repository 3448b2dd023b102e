/*
 * Supplies the HTTPS variant of the HTTP wiring selector: it creates HttpsTransmitter instances
 * and takes its timeout from the HTTPS config held by GatewayRouteManager; GatewayRouteManager
 * uses it for both the HTTPS and WebSocket route lookups.
 */
package com.dc.angry.gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.abstraction.gateway.selector.AbsGatewayHttpWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.abstraction.gateway.transmitter.HttpsTransmitter
import com.dc.angry.gateway.region.GatewayRouteManager

class HttpsWiringSelector(wiringData: GatewayProtocolWiringData) : AbsGatewayHttpWiringSelector(wiringData) {
    override fun createTransmitter(host: String, port: String, timeout: Int): AbsHttpTransmitter {
        return HttpsTransmitter(host, port, timeout)
    }

    /**
     * Uses http_timeout from the HTTPS config when that config is present and sets one.
     */
    override fun getTimeout(): Int {
        // takeIf rejects values of 0 or below, so an http_timeout of 0 or -1 gives
        // DEFAULT_RW_TIMEOUT, while 5000 gives 5000.
        return GatewayRouteManager.getHttpsConfig()?.http_timeout?.takeIf { it > 0 } ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt()
    }

    override fun isGame(): Boolean {
        return false
    }
}
