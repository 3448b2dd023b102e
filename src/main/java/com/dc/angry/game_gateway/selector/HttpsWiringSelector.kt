/*
 * HTTP wiring selector for HTTPS. The base selector supplies host, port and timeout, and this
 * class turns them into an HttpsTransmitter, with the timeout taken from the game route config.
 */
package com.dc.angry.game_gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.abstraction.gateway.selector.AbsGatewayHttpWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.abstraction.gateway.transmitter.HttpsTransmitter
import com.dc.angry.game_gateway.config.GameRouteManager

class HttpsWiringSelector(wiringData: GatewayProtocolWiringData) : AbsGatewayHttpWiringSelector(wiringData) {
    override fun createTransmitter(host: String, port: String, timeout: Int): AbsHttpTransmitter {
        return HttpsTransmitter(host, port, timeout)
    }

    override fun getTimeout(): Int {
        // takeIf drops 0 and negative values, so a null config, a null http_timeout or a value of
        // 0 or less all give DEFAULT_RW_TIMEOUT. Example: -1 gives the default, while 5000 stays
        // 5000.
        return GameRouteManager.getHttpsConfig()?.http_timeout?.takeIf { it > 0 } ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt()
    }

    override fun isGame(): Boolean = true
}
