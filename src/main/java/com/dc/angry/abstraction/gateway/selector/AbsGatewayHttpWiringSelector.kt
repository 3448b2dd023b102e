/*
 * Picks a working HTTP gateway route by sending the same request through one transmitter per
 * configured host and keeping the first reply that passes both the gateway check and the
 * route-body check. multipleWiringTransmit builds the transmitters on a sub thread and then starts
 * every request at once. A WaitLock sized to the transmitter count collects failures while the
 * calling chain waits. The winner's host and port are stored as the preferred route, and
 * getTransmitter wraps the race in a region route request, returning only the winning transmitter.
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
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.MapUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.time.WaitLock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbsGatewayHttpWiringSelector(private val mWiringData: GatewayProtocolWiringData) : IRouteWiringSelector<AbsHttpTransmitter> {

    /**
     * Written only by a winning reply and read by getOptimizedRouteWiring; it stays null until
     * some race succeeds, and a later win overwrites it.
     */
    private var mPreferWiringData: RouteWiringData? = null


    protected abstract fun getTimeout(): Int

    protected abstract fun createTransmitter(host: String, port: String, timeout: Int): AbsHttpTransmitter

    override fun getTransmitter(): ITask<AbsHttpTransmitter> = getTransmitter(3)

    /**
     * Builds an HTTPS region route request, runs the race with it and drops the response half of
     * the resulting pair.
     */
    override fun getTransmitter(count: Int): ITask<AbsHttpTransmitter> =
            Tasker.from(multipleWiringTransmit(GatewayAuxiliaryFunction.generateRegionRouteRequestInfo(ProtocolType.HTTPS, isGame())))
                    .map { it.item1 }.toTask()

    override fun getOptimizedRouteWiring(): RouteWiringData? = mPreferWiringData

    override fun multipleWiringTransmit(requestInfo: IBaseGatewayService.GatewayRequestInfo): ITask<Tuple2<AbsHttpTransmitter, IBaseGatewayService.GatewayRespondInfo>> {
        // The host list is turned into transmitters inside the task chain, so the exceptions
        // thrown below reach callers as task errors rather than escaping this call.
        return Tasker.just(mWiringData)
                .map {
                    val defaultPort = it.port
                    val frontHttpTransmitList: MutableList<AbsHttpTransmitter> = arrayListOf()
                    // Each host entry goes through splitHostIfWithPort with the wiring port as
                    // fallback, and entries left with an empty host or port are skipped.
                    it.hosts.forEach { item ->
                        val data = GatewayAuxiliaryFunction.splitHostIfWithPort(item, defaultPort)

                        if (TextUtils.isEmpty(data.item1)
                                || TextUtils.isEmpty(data.item2)) return@forEach

                        frontHttpTransmitList.add(createTransmitter(data.item1, data.item2!!, getTimeout()))
                    }

                    // With no usable host, the chain fails before any request is sent, and the
                    // exception type depends on whether the wiring data came from local config or
                    // from the server.
                    if (frontHttpTransmitList.isEmpty() && it.isLocalConfig) {
                        throw GatewayConnectException.configDataError("config data error, wiring data:${MapUtils.toJsonString(it)}")
                    } else if (frontHttpTransmitList.isEmpty()) {
                        throw GatewayConnectException.serverDataError("server data error, wiring data:${MapUtils.toJsonString(it)}")
                    }

                    return@map frontHttpTransmitList
                }
                .runOnSubThread(UIHandler.sub())
                .hookMap<Tuple2<AbsHttpTransmitter, IBaseGatewayService.GatewayRespondInfo>> { transmitters, await ->
                    val resolver = WaitLock(transmitters.size)
                    val errorList: CopyOnWriteArrayList<Throwable> = CopyOnWriteArrayList()
                    // Set by the one success that wins, so a reply racing it is dropped.
                    val won = AtomicBoolean(false)
                    // All requests start without waiting on each other, so callbacks can arrive
                    // concurrently, which is why the error list is copy-on-write and the win flag
                    // is atomic.
                    transmitters.forEach { item ->
                        item.transmit(requestInfo)
                                .await(object : Tasker.StubAwait<IBaseGatewayService.GatewayRespondInfo>() {
                                    override fun onSuccess(respondInfo: IBaseGatewayService.GatewayRespondInfo) {

                                        // After a winner has interrupted the lock, any later reply
                                        // is discarded and its transmitter interrupted.
                                        if (resolver.terminated()) {
                                            item.interrupt()
                                            return
                                        }
                                        // A body that fails to parse into GatewayRouteServerData
                                        // yields null, which counts as a failed reply rather than
                                        // throwing here.
                                        val isSuccess = GatewayAuxiliaryFunction.isGatewayRespondSuccess(respondInfo) && JSON.parseObject(respondInfo.body, GatewayRouteServerData::class.java)?.isRespondSuccess == true
                                        if (isSuccess) {
                                            if (!won.compareAndSet(false, true)) {
                                                item.interrupt()
                                                return
                                            }
                                            // The lock is interrupted before the result is
                                            // delivered so the waiting code below does not report
                                            // an error, and the preferred route is stored before
                                            // callers see the success.
                                            resolver.interrupt()
                                            mPreferWiringData = RouteWiringData(item.getHost(), item.getPort())
                                            await.onSuccess(Tuple2(item, respondInfo))
                                        } else {
                                            item.interrupt()
                                            resolver.tick()
                                        }
                                    }

                                    override fun onError(error: Throwable?) {
                                        // Kept before the tick, which may release the wait.
                                        errorList.add(error)
                                        resolver.tick()
                                        item.interrupt()
                                    }
                                })
                    }
                    // 线路均不可用，返回错误信息
                    if (!resolver.lockWithExpect()) {
                        // Reached only when no reply won: every collected error is attached as a
                        // suppressed exception, and local-config wiring again gets its own
                        // exception type.
                        if (mWiringData.isLocalConfig) {
                            await.onError(
                                    GatewayConnectException
                                            .configDataUnreachable("wiring data: ${JSON.toJSONString(mWiringData)}")
                                            .apply { addAllSuppressException(errorList) }
                            )
                        } else {
                            await.onError(
                                    GatewayConnectException
                                            .serverDataUnreachable("wiring data: ${JSON.toJSONString(mWiringData)}")
                                            .apply { addAllSuppressException(errorList) }
                            )
                        }
                    }
                }
                .toTask()
    }
}
