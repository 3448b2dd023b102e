/*
 * Supplies the game gateway's protocol-specific steps to BaseRouteManager: building requesters for
 * a route, resolving a route response for each protocol, and passing region lookups and saves to
 * RegionInfoManager. Each response method wraps the wiring data in a Tasker, hands it to that
 * protocol's wiring selector, and gets back a pair from multipleWiringTransmit. The first element
 * of the pair is shut down or interrupted, and the second is returned as the GatewayRespondInfo.
 * TCP and WebSocket work reads timeouts from the base class's net configs, which must be set
 * before these calls, or the non-null assertions throw NullPointerException.
 */
package com.dc.angry.game_gateway.config

import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.manager.BaseRouteManager
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.api.gateway.IBaseGatewayService.GatewayRespondInfo
import com.dc.angry.api.gateway.IBaseGatewayService.RegionInfo
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.Tasker
import com.dc.angry.game_gateway.requester.DcdnRequester
import com.dc.angry.game_gateway.requester.HttpsRequester
import com.dc.angry.game_gateway.requester.TcpRequester
import com.dc.angry.game_gateway.requester.WebSocketRequester
import com.dc.angry.game_gateway.selector.DcdnWiringSelector
import com.dc.angry.game_gateway.selector.HttpsWiringSelector
import com.dc.angry.game_gateway.selector.TcpWiringSelector
import com.dc.angry.game_gateway.selector.WebSocketWiringSelector

object GameRouteManager : BaseRouteManager() {

    /**
     * Any class other than TcpRequester, WebSocketRequester or HttpsRequester gets a
     * DcdnRequester. The cast to T is unchecked, so a class outside these four fails only where
     * the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : IGatewayRequester> createRequesterByClass(clazz: Class<T>, info: GatewayRouteRegionData): T {
        return (if (clazz == TcpRequester::class.java) {
            // Timeouts are tcpNetConfig's ping_timeout and resolve_timeout converted to Long.
            // WebSocket builds its config the same way from webSocketNetConfig.
            TcpRequester(info, TimeoutConfig(tcpNetConfig!!.ping_timeout.toLong(), tcpNetConfig!!.resolve_timeout.toLong()))
        } else if (clazz == WebSocketRequester::class.java) {
            WebSocketRequester(info, TimeoutConfig(webSocketNetConfig!!.ping_timeout.toLong(), webSocketNetConfig!!.resolve_timeout.toLong()))
        } else if (clazz == HttpsRequester::class.java) {
            HttpsRequester(info)
        } else DcdnRequester(info)) as T
    }

    /**
     * The selector's transmit runs in taskMap, and map turns the resulting pair into the response.
     */
    override fun getTcpRespondInfo(tcpWiringData: GatewayProtocolWiringData): Tasker<GatewayRespondInfo> =
        Tasker.just(tcpWiringData)
            .taskMap { data -> createTcpTask(data) }
            .map { tuple -> extractTcpRespondInfo(tuple) }

    private fun createTcpTask(data: GatewayProtocolWiringData) =
        TcpWiringSelector(data, TimeoutConfig(tcpNetConfig!!.ping_timeout.toLong(), tcpNetConfig!!.resolve_timeout.toLong()), "game")
            .multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.DCRPC, true))

    private fun extractTcpRespondInfo(tuple: Tuple2<*, *>): GatewayRespondInfo {
        // The first element is shut down only when it is an IConnectStateManager, and any other
        // type is left alone. The second element must be a GatewayRespondInfo, otherwise the cast
        // throws ClassCastException.
        if (tuple.item1 is IConnectStateManager) {
            (tuple.item1 as IConnectStateManager).shutdown()
        }
        return tuple.item2 as GatewayRespondInfo
    }

    override fun getWebSocketRespondInfo(webSocketWiringData: GatewayProtocolWiringData): Tasker<GatewayRespondInfo> =
        Tasker.just(webSocketWiringData)
            .taskMap { data -> createWebSocketTask(data) }
            .map { tuple -> extractWebSocketRespondInfo(tuple) }

    private fun createWebSocketTask(data: GatewayProtocolWiringData) =
        WebSocketWiringSelector(data, TimeoutConfig(webSocketNetConfig!!.ping_timeout.toLong(), webSocketNetConfig!!.resolve_timeout.toLong()), "game")
            .multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.WEBSOCKET, true))

    private fun extractWebSocketRespondInfo(tuple: Tuple2<*, *>): GatewayRespondInfo {
        // Same handling as the TCP case.
        if (tuple.item1 is IConnectStateManager) {
            (tuple.item1 as IConnectStateManager).shutdown()
        }
        return tuple.item2 as GatewayRespondInfo
    }

    override fun getHttpsRespondInfo(httpsWiringData: GatewayProtocolWiringData): Tasker<GatewayRespondInfo> =
        Tasker.just(httpsWiringData)
            .taskMap { data -> createHttpsTask(data) }
            .map { tuple -> extractHttpsRespondInfo(tuple) }

    private fun createHttpsTask(data: GatewayProtocolWiringData) =
        HttpsWiringSelector(data)
            .multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.HTTPS, true))

    /**
     * Unlike the TCP and WebSocket cases, the first element is cast without a type check, so
     * anything other than an AbsHttpTransmitter throws ClassCastException before interrupt runs.
     */
    private fun extractHttpsRespondInfo(tuple: Tuple2<*, *>): GatewayRespondInfo {
        (tuple.item1 as AbsHttpTransmitter).interrupt()
        return tuple.item2 as GatewayRespondInfo
    }

    override fun getDCDNRespondInfo(dcdnWiringData: GatewayProtocolWiringData): Tasker<GatewayRespondInfo> =
        Tasker.just(dcdnWiringData)
            .taskMap { data -> createDcdnTask(data) }
            .map { tuple -> extractDcdnRespondInfo(tuple) }

    private fun createDcdnTask(data: GatewayProtocolWiringData) =
        DcdnWiringSelector(data)
            .multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.DCDN, true))

    /**
     * Same unchecked cast and interrupt as the HTTPS case.
     */
    private fun extractDcdnRespondInfo(tuple: Tuple2<*, *>): GatewayRespondInfo {
        (tuple.item1 as AbsHttpTransmitter).interrupt()
        return tuple.item2 as GatewayRespondInfo
    }

    /**
     * Region data is not stored here. Each call goes straight to RegionInfoManager's shared
     * instance.
     */
    override fun getCurrentRegionName(): String? = RegionInfoManager.instance.getCurrentRegionName()

    override fun getCurrentRegionId(): Int = RegionInfoManager.instance.getCurrentRegionId()

    override fun saveRegionInfo(regionInfo: RegionInfo) {
        RegionInfoManager.instance.saveRegionInfo(regionInfo)
    }

}
