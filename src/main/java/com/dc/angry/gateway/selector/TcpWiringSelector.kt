/*
 * Supplies the long-link wiring selector for INClient connections, creating TcpGatewayTransmitter
 * instances that ping through the inherited pingHelper and check stay-active state through
 * StayActiveUtil.
 */
package com.dc.angry.gateway.selector

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.selector.AbsLonglinkWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.abstraction.gateway.util.StayActiveUtil
import com.dc.angry.gateway.tcp.TcpGatewayTransmitter
import com.dc.angry.sdk_client.client.INClient

class TcpWiringSelector(mWiringData: GatewayProtocolWiringData,timeoutConfig: TimeoutConfig,gatewayType:String)
    : AbsLonglinkWiringSelector<INClient>(mWiringData,timeoutConfig,gatewayType) {

    override fun isGame(): Boolean {
        return false
    }
    /**
     * The gatewayType used here is this method's parameter, not the constructor's; the lambda
     * passes it on to pingHelper.superPing with each tuple.
     */
    override fun createTransmitter(host: String, port: String, gatewayType: String): ITransmitter<INClient> {
        return TcpGatewayTransmitter(host, port ,
            { tuple -> pingHelper.superPing(tuple,gatewayType)} ,
            StayActiveUtil::isStayActive )
    }
}
