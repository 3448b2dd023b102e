/*
 * Keeps the per-protocol gateway network configs, fetches and caches the route table, and turns a
 * region choice into a requester. getRouteData tries HTTPS first, then TCP, then WebSocket (game
 * gateway only), then DCDN. It records each failure so the final GatewayConnectException carries
 * them as suppressed errors. The first response that parses into a non-empty region list is cached
 * and returned to every later call. getRequester picks a region from that table: a named region,
 * then the saved region, then the table's own region, and as a last resort the fastest region
 * found by racing them all; the choice is saved back through saveRegionInfo.
 */
package com.dc.angry.abstraction.gateway.manager

import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSON
import com.dc.angry.abstraction.gateway.BaseGatewayService
import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteEntireData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteServerData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.bean.RouteStage
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.INotifyService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.common.MapUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.time.WaitLock

import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseRouteManager : IRouteManager {

    /**
     * Read by getRouteData for the TCP fallback; while null, that step fails with a config error
     * and the chain moves on.
     */
    var tcpNetConfig: BaseGatewayService.Config.Tcp_net_config? = null
    private var httpsNetConfig: BaseGatewayService.Config.Http_net_config? = null
    private var dcdnNetConfig: BaseGatewayService.Config.DCDN_net_config? = null
    var webSocketNetConfig: BaseGatewayService.Config.Websocket_net_config? = null
    var mNotifyService: INotifyService? = null
    /**
     * Cached route table. It is only assigned after a response passes the success and non-empty
     * region list checks, and once set getRouteData returns it without any network call.
     */
    private var mRouteData: GatewayRouteEntireData? = null

    override fun updateTcpConfig(tcpNetConfig: BaseGatewayService.Config.Tcp_net_config?) {
        this.tcpNetConfig = tcpNetConfig
    }

    override fun updateHttpsConfig(httpsNetConfig: BaseGatewayService.Config.Http_net_config?) {
        this.httpsNetConfig = httpsNetConfig
    }

    override fun updateDCDNConfig(dcdnNetConfig: BaseGatewayService.Config.DCDN_net_config?) {
        this.dcdnNetConfig = dcdnNetConfig
    }

    override fun updateWsConfig(wsNetConfig: BaseGatewayService.Config.Websocket_net_config?) {
        this.webSocketNetConfig = wsNetConfig
    }

    override fun getTcpConfig(): BaseGatewayService.Config.Tcp_net_config? = tcpNetConfig
    override fun getHttpsConfig(): BaseGatewayService.Config.Http_net_config? = httpsNetConfig
    override fun getDCDNConfig(): BaseGatewayService.Config.DCDN_net_config? = dcdnNetConfig
    override fun getWsConfig(): BaseGatewayService.Config.Websocket_net_config? = webSocketNetConfig
    /**
     * The stage moves to APP_ROUTE as soon as a route table has been cached; until then the
     * manager is still in WEB_CONFIG.
     */
    override fun getRouteStage(): RouteStage = if (mRouteData != null) {
        RouteStage.APP_ROUTE
    } else {
        RouteStage.WEB_CONFIG
    }

    /**
     * Looks the notify service up lazily and keeps it. If the lookup returns null it is retried on
     * the next call, so the notify calls below are simply skipped.
     */
    private fun getNotifyService(): INotifyService? {
        if (mNotifyService == null) {
            mNotifyService = ServiceFinderProxy.findService(INotifyService::class.java)
        }
        return mNotifyService
    }

    /**
     * Builds the wiring data for one fallback step from a local config entry, marking it as
     * locally configured.
     */
    private fun createConfiguredWiringData(
        hosts: List<String>? = null, port: String, protocol: String
    ): GatewayProtocolWiringData {
        return GatewayProtocolWiringData().also {
            it.resetHosts(hosts)
            it.port = port
            it.protocol = protocol
            it.isLocalConfig = true
        }
    }

    override fun getRouteData(isGame: Boolean): ITask<GatewayRouteEntireData> {
        // A local copy lets the null check and the returned value use the same snapshot, since the
        // mutable property cannot be smart-cast.
        val mRouteData = this.mRouteData
        if (mRouteData != null) return Tasker.success(mRouteData)

        // Thread-safe list that gathers the error of each failed route step from task callbacks,
        // so they can be attached to the final exception.
        val errors = CopyOnWriteArrayList<Throwable>()
        // Only tags log lines, keeping the game and SDK gateway traces apart.
        val logPrefix = if (isGame) " --game  " else " --sdk  "

        return Tasker.just {
            //通知开始获取数据
            if (!isGame) {
                Agl.d("--gateway %s  region_get_start", logPrefix)
                getNotifyService()?.notify("region_get_start", null, null)
            }
            // Emits a placeholder value only to start the chain; the next map ignores it.
            Tasker.success(null)
        }.map {
            // A missing HTTPS config throws here and is handled like any HTTPS failure, so the
            // chain falls through to TCP.
            val httpsConfig = getHttpsConfig() ?: throw GatewayConnectException.configDataError("https 线路未配置！")
            createConfiguredWiringData(httpsConfig.hosts, httpsConfig.port, ProtocolType.HTTPS.name)
        }.taskMap {
            Agl.d("--gateway %s  获取Https路由开始", logPrefix)
            getHttpsRespondInfo(it).toTask()
        }.doOnError { error ->
            Agl.w("--gateway %s  获取Https路由异常，开始获取TCP路由\n  %s", logPrefix, Log.getStackTraceString(error))
            // Keeps the HTTPS failure, together with any errors it already holds, for the final
            // exception.
            GatewayErrorMapperManager.fillWithSuppressedErrors(errors, error)
            Tasker.just {
                val tcpConfig = getTcpConfig() ?: throw GatewayConnectException.configDataError("tcp 线路未配置！")
                createConfiguredWiringData(tcpConfig.hosts, tcpConfig.port, ProtocolType.DCRPC.name)
            }.taskMap {
                getTcpRespondInfo(it).toTask()
            }.toTask()
        }.doOnError { error ->
            GatewayErrorMapperManager.fillWithSuppressedErrors(errors, error)
            //非游戏网关不需要WebSocket
            if (!isGame) {
                // The SDK gateway has no WebSocket step. The error is re-emitted unchanged so the
                // next doOnError moves straight to DCDN. For example, an SDK call where HTTPS and
                // TCP fail ends up on DCDN.
                return@doOnError Tasker.error(error)
            }
            Agl.w("--gateway %s 获取TCP路由异常，开始获取webSocket路由\n  %s", logPrefix, Log.getStackTraceString(error))
            Tasker.just {
                // Only reached for the game gateway; a missing WebSocket config throws and also
                // falls through to DCDN.
                val wsConfig = getWsConfig() ?: throw GatewayConnectException.configDataError("websocket 线路未配置！")
                createConfiguredWiringData(wsConfig.hosts, wsConfig.port, ProtocolType.WEBSOCKET.name)
            }.taskMap {
                getWebSocketRespondInfo(it).toTask()
            }.toTask()
        }.doOnError { error ->
            GatewayErrorMapperManager.fillWithSuppressedErrors(errors, error)
            Agl.w("--gateway %s  获取https路由异常，开始获取DCDN路由  \n%s", logPrefix, Log.getStackTraceString(error))
            // Last fallback for both gateways. If DCDN fails as well, the error skips the parsing
            // map and lands in the final doOnError.
            Tasker.just {
                val dcdnConfig = getDCDNConfig() ?: throw GatewayConnectException.configDataError("dcdn 线路未配置！")
                createConfiguredWiringData(dcdnConfig.hosts, dcdnConfig.port, ProtocolType.DCDN.name)
            }.taskMap {
                getDCDNRespondInfo(it).toTask()
            }.toTask()
        }.map { info ->
            if (GatewayAuxiliaryFunction.isGatewayRespondSuccess(info)) {
                // Reached with the first successful response from any of the protocols; a
                // successful earlier step bypasses every later doOnError.
                GatewayAuxiliaryFunction.dumpRespondHeaders(info.header, isGame)
                val routeData = JSON.parseObject(info.body, GatewayRouteServerData::class.java)
                // A route table is accepted only with a success flag, a non-null data part and at
                // least one region item. Because of this, a cached table never has an empty region
                // list.
                if (routeData.isRespondSuccess && routeData.data != null && !routeData.data.routeItemDataList.isNullOrEmpty()) {
                    this.mRouteData = routeData.data
                    this.mRouteData!!
                } else {
                    // The body parsed but is unusable; the whole respond info is put in the
                    // message as JSON.
                    throw GatewayConnectException.serverDataError("server route data error, respond data is: " + MapUtils.toJsonString(info))
                }
            } else {
                // The gateway itself rejected the call. Its Gw-Code header, read
                // case-insensitively and converted to an int, and its Gw-Info header become the
                // error.
                throw GatewayConnectException.gatewayRespondError(
                    ConvertUtils.s2i(GatewayAuxiliaryFunction.readValueFromMapIgnoreCase(info.header, "Gw-Code")),
                    GatewayAuxiliaryFunction.readValueFromMapIgnoreCase(info.header, "Gw-Info")
                )
            }
        }.map { data ->
            Agl.d("--gateway %s  获取路由成功 ", logPrefix)
            //通知获取数据结束
            if (!isGame) {
                // Sent only for the SDK gateway, matching the region_get_start notice at the
                // beginning.
                getNotifyService()?.notify("region_get_end", null, null)
            }
            data
        }.doOnError { error ->
            Agl.w("--gateway %s  获取路由策底失败 \n%s", logPrefix, Log.getStackTraceString(error))
            GatewayErrorMapperManager.printErrorChain(error)
            // Callers always get a GatewayConnectException; other throwables are wrapped as
            // unknown, and the failures from each route step are attached as suppressed errors.
            val routerException = if (error is GatewayConnectException) error else GatewayConnectException.unknown(error)
            routerException.addAllSuppressException(errors)
            Tasker.error(routerException)
        }.toTask()
    }

    /**
     * Resolves the route table first, so a first call may run the whole protocol fallback chain
     * before a region is chosen.
     */
    override fun <T : IGatewayRequester> getRequester(clazz: Class<T>, regionName: String?, isGame: Boolean): ITask<T> {
        return Tasker.from(getRouteData(isGame)).taskMap { data ->
            val cacheRegionName = getCurrentRegionName()
            // The saved region id is compared below with the table's id for the saved region name.
            val cacheRegionId = getCurrentRegionId()
            Agl.d("--game getRequester cacheRegionName: %s", cacheRegionName)
            //定义了大区，根据大区名字找对应路由
            if (regionName != null) {
                // An explicit region name takes priority over any saved region. The first item
                // with that exact name is used; if none matches, the call fails with
                // regionNotFound.
                for (info in data.routeItemDataList) {
                    if (info.regionName == regionName) {
                        return@taskMap Tasker.success(createRequesterByClass(clazz, info))
                    }
                }
                //定义的大区名字，却找不到匹配的路由，报错
                return@taskMap Tasker.error(
                    GatewayConnectException.regionNotFound(
                        "select region is: $regionName, but region data is: ${MapUtils.toJsonString(data)}"
                    )
                )
            } else {
                // Holds the item named by the table's own region. Since the loops below keep
                // overwriting it, the last match wins.
                var regionInfo: GatewayRouteRegionData? = null
                if (!TextUtils.isEmpty(cacheRegionName)) {
                    //存在缓存大区，使用缓存的大区信息
                    for (info in data.routeItemDataList) {
                        if (info.regionName == cacheRegionName) {
                            // 防止客户端 随意变动这个regionId 导致请求失败
                            if (cacheRegionId != info.regionId) {
                                // The saved id is rewritten when it differs from the table's id
                                // for the same name. For example, a saved id of 3 for a region the
                                // table lists as 5 is corrected to 5 before the requester is
                                // built.
                                saveRegionInfo(info.regionName, info.regionId)
                            }
                            return@taskMap Tasker.success(createRequesterByClass(clazz, info))
                        }
                        // This is checked in the same pass, so when the saved name is not in the
                        // table the loop has already found the fallback item.
                        if (info.regionName == data.region) {
                            regionInfo = info
                        }
                    }
                    //缓存的大区信息已过时,使用region大区信息
                } else {
                    //不存在缓存大区，使用guide的大区信息
                    for (info in data.routeItemDataList) {
                        // With no saved region, only the table's own region is looked for.
                        if (info.regionName == data.region) {
                            regionInfo = info
                        }
                    }
                }
                //用region大区数据
                if (regionInfo != null) {
                    //更新选择的大区路由到缓存中
                    saveRegionInfo(regionInfo.regionName, regionInfo.regionId)
                    // The table's own region was found; it is saved first so later calls take the
                    // saved-region path.
                    Agl.d("--game getRequester 返回数据中直接有 regionName: %s  requestProtocol11 ", regionInfo.regionName)
                    return@taskMap Tasker.success(createRequesterByClass(clazz, regionInfo))
                } else {
                    // 没有缓存大区和region大区的数据，使用速度最快的大区
                    return@taskMap Tasker.just<GatewayRouteEntireData>(data).runOnSubThread(UIHandler.sub()).hookMap<T> { data, await ->
                        val waitLock = WaitLock(data.routeItemDataList.size)
                        // Every region is raced on a sub thread. The lock is sized to the number
                        // of regions, which is never zero here because cached tables always have
                        // at least one item.
                        for (childData in data.routeItemDataList) {
                            // One requester per region. Its prepareTransmitter result's item2 is
                            // taken as a Long and passed to onSuccess.
                            val requester = createRequesterByClass(clazz, childData)
                            Tasker.from(requester.prepareTransmitter()).map { prepared -> prepared.item2 }.await(object : Tasker.StubAwait<Long>() {
                                override fun onSuccess(time: Long) {
                                    // A faster region already won, so this late requester's
                                    // transmitter is torn down instead of being used.
                                    if (waitLock.terminated()) {
                                        requester.destroyTransmitter()
                                        return
                                    }
                                    // The first success interrupts the lock so lockWithExpect
                                    // stops waiting. Its region is then saved and returned.
                                    waitLock.interrupt()
                                    //更新选择的大区路由到缓存中
                                    saveRegionInfo(requester.getRegionName(), requester.getRegionId())
                                    Agl.d("--game getRequester 返回数据没有从最快的那条路获取 regionName: %s  requestProtocol22:%s ", requester.getRegionName(), requester.protocol().name)
                                    await.onSuccess(requester)
                                }

                                override fun onError(error: Throwable?) {
                                    // Each failure ticks the lock and releases that requester's
                                    // transmitter.
                                    waitLock.tick()
                                    requester.destroyTransmitter()
                                }
                            })
                        }
                        // When lockWithExpect returns false, no region is reported as reachable
                        // and the task fails with serverDataUnreachable, carrying the whole table.
                        if (!waitLock.lockWithExpect()) {
                            await.onError(
                                GatewayConnectException.serverDataUnreachable(
                                    clazz.simpleName + " find route failed, entire route data: " + MapUtils.toJsonString(data)
                                )
                            )
                        }
                    }.toTask()
                }
            }
        }.doOnError { Tasker.error(if (it is GatewayConnectException) it else GatewayConnectException.unknown(it)) }.toTask()
    }

    /**
     * Wraps the name and id into a RegionInfo and passes it to the overload that takes one.
     */
    internal fun saveRegionInfo(regionName: String?, newRegionId: Int) {
        saveRegionInfo(IBaseGatewayService.RegionInfo(regionName, newRegionId))
    }
}
