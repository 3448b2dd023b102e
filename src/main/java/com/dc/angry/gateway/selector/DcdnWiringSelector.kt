/*
 * Supplies the DCDN variant of the HTTP wiring selector: it creates DCDNTransmitter instances and
 * takes its read/write timeout from the DCDN config held by GatewayRouteManager.
 */
package com.dc.angry.gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.abstraction.gateway.selector.AbsGatewayHttpWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.abstraction.gateway.transmitter.DCDNTransmitter
import com.dc.angry.gateway.region.GatewayRouteManager

class DcdnWiringSelector(wiringData: GatewayProtocolWiringData) : AbsGatewayHttpWiringSelector(wiringData) {
    override fun createTransmitter(host: String, port: String, timeout: Int): AbsHttpTransmitter {
        return DCDNTransmitter(host,port,timeout)
    }


    override fun getTimeout(): Int {
        // Falls back to DEFAULT_RW_TIMEOUT only when the DCDN config or its dcdn_timeout is null;
        // unlike the HTTPS selector, a value of 0 or below is used as it is.
        return GatewayRouteManager.getDCDNConfig()?.dcdn_timeout ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt()
    }

    override fun isGame(): Boolean {
        return false
    }

}
