/*
 * Races one request across every configured host of a long-link wiring and keeps the first
 * transmitter whose route response succeeds. multipleWiringTransmit builds one transmitter per
 * usable host on a sub thread and sends the request through all of them. A synchronized success
 * callback then picks a winner while rejected and failed transmitters are shut down. The winner's
 * host and port are stored for getOptimizedRouteWiring, getTransmitter reduces the race to its
 * transmitter, and subclasses supply the concrete transmitter through createTransmitter.
 */
package com.dc.angry.abstraction.gateway.selector

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.dc.angry.abstraction.gateway.bean.GatewayProtocolWiringData
import com.dc.angry.abstraction.gateway.bean.GatewayRouteServerData
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.bean.RouteWiringData
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.ping.PingHelper
import com.dc.angry.abstraction.gateway.ping.TimeoutConfig
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.MapUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.time.WaitLock
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbsLonglinkWiringSelector<Y> constructor(
    private val mWiringData: GatewayProtocolWiringData,
    timeoutConfig: TimeoutConfig,
    private val gatewayType: String) : IRouteWiringSelector<ITransmitter<Y>> {

    /**
     * Built once from the constructor's timeout config for subclasses to use.
     */
    protected val pingHelper = PingHelper(timeoutConfig)

    /**
     * 最长线路选择时间
     */
    private val MAX_SELECT_MILLISECOND = 30 * 1000

    /**
     * 获取首选线路
     */
    private var mPreferWiringData: RouteWiringData? = null


    override fun getTransmitter(): ITask<ITransmitter<Y>> {
        return getTransmitter(3)
    }

    /**
     * The request is a region route query for the wiring's protocol and isGame(); the respond info
     * is dropped and only the winning transmitter is returned. ProtocolType.valueOf throws if the
     * protocol string names no constant.
     */
    override fun getTransmitter(count: Int): ITask<ITransmitter<Y>> {
        val protocol = mWiringData.protocol

        return Tasker.from(multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.valueOf(protocol), isGame())))
            .map { pair -> pair.item1 }
            .toTask()
    }

    override fun multipleWiringTransmit(requestInfo: IBaseGatewayService.GatewayRequestInfo)
            : ITask<Tuple2<ITransmitter<Y>, IBaseGatewayService.GatewayRespondInfo>> {
        return Tasker.just(mWiringData)
            .map { wiringData ->

                val defaultPort = wiringData.port
                val transmitterList = ArrayList<ITransmitter<Y>>()

                // A host may carry its own port, otherwise the wiring's default port applies;
                // entries whose host or port split out empty are skipped rather than failing the
                // whole list.
                for (host: String in wiringData.hosts) {
                    val proxyPair = GatewayAuxiliaryFunction.splitHostIfWithPort(host, defaultPort)
                    if (TextUtils.isEmpty(proxyPair.item1) || TextUtils.isEmpty(proxyPair.item2)) {
                        continue
                    }

                    val transmitter = createTransmitter(proxyPair.item1, proxyPair.item2!!, gatewayType)

                    Agl.d("--GAME create--transmitter--%d--", transmitter.hashCode())

                    transmitterList.add(transmitter)
                }

                // No usable host at all fails at once, blaming local config or server data
                // according to where the wiring came from.
                if (transmitterList.isEmpty()) {
                    if (wiringData.isLocalConfig)
                        throw GatewayConnectException.configDataError("config data error, wiring data:${MapUtils.toJsonString(wiringData)}")
                    else
                        throw GatewayConnectException.serverDataError("server data error, wiring data:${MapUtils.toJsonString(wiringData)}")
                }

                return@map transmitterList
            }
            .runOnSubThread(UIHandler.sub())
            .hookMap<Tuple2<ITransmitter<Y>, IBaseGatewayService.GatewayRespondInfo>> { transmitterList, await ->

                val waitLock = WaitLock(transmitterList.size, MAX_SELECT_MILLISECOND)
                // Thread-safe list because failing transmits may add to it concurrently while the
                // waiting thread later reads it.
                val errorSet = CopyOnWriteArrayList<Throwable>()

                for (transmitter in transmitterList) {
                    transmitter
                        .transmit(requestInfo)
                        .await(object : Tasker.StubAwait<IBaseGatewayService.GatewayRespondInfo>() {
                            override fun onSuccess(respondInfo: IBaseGatewayService.GatewayRespondInfo) {
                                // Locking on the selector serialises success callbacks, so only
                                // one response can pass the terminated check and win; any arriving
                                // after the interrupt find the lock terminated and shut their
                                // transmitter down.
                                synchronized(this@AbsLonglinkWiringSelector) {
                                    if (waitLock.terminated()) {
                                        (transmitter as IConnectStateManager).shutdown()
                                        return
                                    }
                                    // Both the gateway envelope and the parsed route server body
                                    // must report success; a body that parses to null counts as
                                    // failure.
                                    if (GatewayAuxiliaryFunction.isGatewayRespondSuccess(respondInfo)
                                        && JSON.parseObject(respondInfo.body, GatewayRouteServerData::class.java)?.isRespondSuccess == true) {

                                        waitLock.interrupt()

                                        // Remembered so getOptimizedRouteWiring can report the
                                        // host and port that answered first.
                                        mPreferWiringData = RouteWiringData(transmitter.getHost(), transmitter.getPort())

                                        Agl.d("--GAME available--transmitter--%d--selector--%d--",
                                            transmitter.hashCode(),
                                            this@AbsLonglinkWiringSelector.hashCode())

                                        await.onSuccess(Tuple2(transmitter, respondInfo))
                                    } else {
                                        (transmitter as IConnectStateManager).shutdown()
                                        // A rejected response counts as one finished transmitter,
                                        // the same as an error.
                                        waitLock.tick()
                                    }
                                }
                            }

                            override fun onError(e: Throwable?) {
                                // Kept before the tick, which may release the wait.
                                errorSet.add(e)
                                waitLock.tick()
                                (transmitter as IConnectStateManager).shutdown()
                            }
                        })
                }

                // Waits within the count and time the lock was built with; a false result fails
                // the task as unreachable, with every collected error attached as suppressed and
                // the kind again chosen by isLocalConfig.
                if (!waitLock.lockWithExpect()) {
                    await.onError(
                        if (mWiringData.isLocalConfig)
                            GatewayConnectException.configDataUnreachable("wiring data: ${JSON.toJSONString(mWiringData)}")
                                .apply {
                                    addAllSuppressException(errorSet)
                                }
                        else
                            GatewayConnectException.serverDataUnreachable("wiring data: ${JSON.toJSONString(mWiringData)}")
                                .apply {
                                    addAllSuppressException(errorSet)
                                })
                }
            }
            .toTask()
    }

    override fun getOptimizedRouteWiring(): RouteWiringData? {
        return mPreferWiringData
    }

    /**
     * Called once per usable host on the sub thread; the result must also implement
     * IConnectStateManager, since rejected and failed transmitters are cast to it for shutdown.
     */
    abstract fun createTransmitter(host: String, port: String, gatewayType: String): ITransmitter<Y>
}
