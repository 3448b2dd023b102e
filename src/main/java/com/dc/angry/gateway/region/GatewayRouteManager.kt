/*
 * Builds gateway requesters and looks up region route responses for each protocol, and reads or
 * saves the current region through RegionInfoManager.instance. Each route lookup wraps the wiring
 * data in a Tasker and, in taskMap, has the protocol's wiring selector send a region-route request
 * through multipleWiringTransmit. The map step then stops the transmitter returned as item1 and
 * casts item2 to GatewayRespondInfo. The TCP paths read ping and resolve timeouts from
 * tcpNetConfig, so it must be set before they run, or the !! throws.
 */
package com.dc.angry.gateway.region

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.manager.BaseRouteManager
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.requester.DcdnRequester
import com.dc.angry.gateway.requester.HttpsRequester
import com.dc.angry.gateway.requester.TcpGatewayRequester
import com.dc.angry.gateway.selector.DcdnWiringSelector
import com.dc.angry.gateway.selector.HttpsWiringSelector
import com.dc.angry.gateway.selector.TcpWiringSelector

object GatewayRouteManager : BaseRouteManager() {

    /**
     * Matches on the exact Class object, so any class other than the TCP and HTTPS requesters
     * yields a DcdnRequester; the result is cast to T without a check.
     */
    override fun <T : IGatewayRequester> createRequesterByClass(clazz: Class<T>, info: GatewayRouteRegionData): T {
        return when (clazz) {
            TcpGatewayRequester::class.java -> {
                // ping_timeout and resolve_timeout are widened to Long in that order;
                // getTcpRespondInfo builds the same TimeoutConfig for its selector.
                val config =
                    TimeoutConfig(tcpNetConfig!!.ping_timeout.toLong(),tcpNetConfig!!.resolve_timeout.toLong())
                TcpGatewayRequester(info,config)
            }
            HttpsRequester::class.java -> HttpsRequester(info)
            else -> DcdnRequester(info) //DcdnRequester
        } as T
    }

    override fun getTcpRespondInfo(tcpWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo> {
        return Tasker.just(tcpWiringData).taskMap {
            val timeoutConfig = TimeoutConfig(tcpNetConfig!!.ping_timeout.toLong(),tcpNetConfig!!.resolve_timeout.toLong())
            // A fresh TcpWiringSelector with gateway type "sdk" is built for each call; the
            // region-route request is generated for DCRPC with false as the second argument.
            TcpWiringSelector(it!!, timeoutConfig,"sdk").multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.DCRPC, false))
        }.map {
            val item1 = it.item1
            // Only transmitters that implement IConnectStateManager are shut down, because item1
            // is not cast here, so other transmitter types pass through unchanged.
            if (item1 is IConnectStateManager) {
                item1.shutdown()
            }
            it.item2 as IBaseGatewayService.GatewayRespondInfo
        }
    }

    /**
     * Uses the same HttpsWiringSelector and HTTPS region-route request as getHttpsRespondInfo, so
     * WebSocket and HTTPS lookups give the same result; item1 must be an AbsHttpTransmitter, or
     * the cast throws.
     */
    override fun getWebSocketRespondInfo(webSocketWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo> {
        return Tasker.just(webSocketWiringData).taskMap {
            HttpsWiringSelector(it).multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.HTTPS, false))
        }.map {
            (it.item1 as AbsHttpTransmitter).interrupt()
           it.item2 as IBaseGatewayService.GatewayRespondInfo
        }
    }

    override fun getHttpsRespondInfo(httpsWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo> {
        return Tasker.just(httpsWiringData).taskMap {
            HttpsWiringSelector(it).multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.HTTPS, false))
        }.map {
            (it.item1 as AbsHttpTransmitter).interrupt()
            it.item2 as IBaseGatewayService.GatewayRespondInfo
        }
    }

    /**
     * Same flow as the HTTPS lookup, but with DcdnWiringSelector and a DCDN request, so the
     * timeout comes from the DCDN config.
     */
    override fun getDCDNRespondInfo(dcdnWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo> {
        return Tasker.just(dcdnWiringData).taskMap {
            DcdnWiringSelector(it).multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.DCDN, false))
        }.map {
            (it.item1 as AbsHttpTransmitter).interrupt()
            it.item2 as IBaseGatewayService.GatewayRespondInfo
        }
    }

    /**
     * Region name, id and saving all delegate to RegionInfoManager.instance and keep no state in
     * this object.
     */
    override fun getCurrentRegionName(): String? {
        return RegionInfoManager.instance.getCurrentRegionName()
    }

    override fun getCurrentRegionId(): Int {
        return RegionInfoManager.instance.getCurrentRegionId()
    }

    override fun saveRegionInfo(regionInfo: IBaseGatewayService.RegionInfo) {
        RegionInfoManager.instance.saveRegionInfo(regionInfo)
    }
}
