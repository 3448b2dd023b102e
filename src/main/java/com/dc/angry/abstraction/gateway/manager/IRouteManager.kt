/*
 * Declares the contract for gateway routing. It fetches route data for the main or game gateway
 * and holds the region chosen before the first route fetch. It turns route region data into
 * requesters and produces protocol-specific respond info from TCP, WebSocket, HTTPS or DCDN wiring
 * data. It also keeps one nullable network config per protocol through paired update and get
 * methods. Route data and requesters are returned as ITask, and respond info as Tasker.
 */
package com.dc.angry.abstraction.gateway.manager

import com.dc.angry.abstraction.gateway.BaseGatewayService
import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteEntireData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.RouteStage
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker

interface IRouteManager {

    /**
     * Timeouts are in milliseconds: connect is 5 * 1000 = 5000 ms and read/write is 10 * 1000 =
     * 10000 ms, available to implementations as defaults.
     */
    companion object {
        /**
         * 默认连接超时时间
         */
        const val DEFAULT_CONNECT_TIMEOUT: Long = 5 * 1000

        /**
         * 默认读写超时时间
         */
        const val DEFAULT_RW_TIMEOUT: Long = 10 * 1000


    }

    /**
     * 获取路由配置
     */
    fun getRouteData(isGame: Boolean): ITask<GatewayRouteEntireData>

    /**
     * 保存区服信息用以生成获取路由的header里的Gw-SDK-Logical-Region-Id，在第一次获取路由前调用
     */
    fun saveRegionInfo(regionInfo: IBaseGatewayService.RegionInfo)

    /**
     * 获取当前请求区服名字
     */
    fun getCurrentRegionName(): String?

    /**
     * 获取当前请求区服id
     */
    fun getCurrentRegionId(): Int

    /**
     * 获取当前路由阶段
     */
    fun getRouteStage(): RouteStage

    /**
     * 根据路由获得requester
     * @param clazz Class<T>
     * @param info GatewayRouteRegionData
     * @return T
     */
    fun <T : IGatewayRequester> createRequesterByClass(
        clazz: Class<T>,
        info: GatewayRouteRegionData
    ): T

    /**
     * 根据GatewayProtocolWiringData 封装的路由协议参数 来获得匹配路由协议的 包装请求参数
     * @param tcpWiringData GatewayProtocolWiringData
     * @return Tasker<IBaseGatewayService.GatewayRespondInfo>
     */
    fun getTcpRespondInfo(tcpWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo>

    /**
     * 获取WebsocketRespondInfo 配置
     * @param webSocketWiringData GatewayProtocolWiringData
     * @return Tasker<IBaseGatewayService.GatewayRespondInfo>
     */
    fun getWebSocketRespondInfo(webSocketWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo>

    /**
     * 获取HttpsRespondInfo 配置
     * @param httpsWiringData GatewayProtocolWiringData
     * @return Tasker<IBaseGatewayService.GatewayRespondInfo>
     */
    fun getHttpsRespondInfo(httpsWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo>

    /**
     * 获取DCDNRespondInfo 配置
     * @param dcdnWiringData GatewayProtocolWiringData
     * @return Tasker<IBaseGatewayService.GatewayRespondInfo>
     */
    fun getDCDNRespondInfo(dcdnWiringData: GatewayProtocolWiringData): Tasker<IBaseGatewayService.GatewayRespondInfo>

    /**
     * 获取requester
     * @param clazz Class<T>
     * @param regionName String
     * @return ITask<T>
     */
    fun <T : IGatewayRequester> getRequester(
        clazz: Class<T>,
        regionName: String?,
        isGame: Boolean
    ): ITask<T>

    /**
     * 网络连接设置
     */
    fun updateTcpConfig(tcpNetConfig: BaseGatewayService.Config.Tcp_net_config?)

    /**
     * Paired with updateTcpConfig above; the nullable return type allows for no TCP config being
     * held.
     */
    fun getTcpConfig(): BaseGatewayService.Config.Tcp_net_config?

    fun updateWsConfig(wsNetConfig: BaseGatewayService.Config.Websocket_net_config?)

    /**
     * Paired with updateWsConfig; the nullable return type allows for no WebSocket config being
     * held.
     */
    fun getWsConfig(): BaseGatewayService.Config.Websocket_net_config?

    fun updateHttpsConfig(httpsNetConfig: BaseGatewayService.Config.Http_net_config?)

    /**
     * Paired with updateHttpsConfig; the nullable return type allows for no HTTPS config being
     * held.
     */
    fun getHttpsConfig(): BaseGatewayService.Config.Http_net_config?

    fun updateDCDNConfig(dcdnNetConfig: BaseGatewayService.Config.DCDN_net_config?)

    /**
     * Paired with updateDCDNConfig; the nullable return type allows for no DCDN config being held.
     */
    fun getDCDNConfig(): BaseGatewayService.Config.DCDN_net_config?

}
