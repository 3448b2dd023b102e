/*
 * Keeps at most one transmitter per requester: the first prepare asks the subclass's wiring
 * selector for one and keeps it, and later prepares reuse it. Keeping a transmitter hooks its
 * status callbacks to the connect flag and to the registered listener, and gives an HTTPS
 * transmitter the gateway service for its kind. Each request goes through prepareTransmitter and
 * is sent over the kept transmitter as a copy with filled-up headers; the answer headers are
 * dumped on the way back.
 */
package com.dc.angry.abstraction.gateway.requester

import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData
import com.dc.angry.abstraction.gateway.bean.RouteWiringData
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.selector.IRouteWiringSelector
import com.dc.angry.abstraction.gateway.transmitter.AbsHttpTransmitter
import com.dc.angry.abstraction.gateway.transmitter.AbsTransmitter
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.internal.IGameGatewayInnerService
import com.dc.angry.api.service.internal.IGatewayInnerService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker

/**
 * A requester over the transmitter its wiring selector picks for the region: the selector races
 * the region's hosts, the winner is kept and its connect and disconnect reach the listener.
 */
abstract class BaseGatewayRequester<X : ITransmitter<*>>(private val mRegionData: GatewayRouteRegionData) : IGatewayRequester {

    /**
     * Written only by take. destroyTransmitter leaves it set, so a later prepare prepares and
     * reuses this same transmitter.
     */
    @Volatile
    private var mTransmitter: X? = null

    @Volatile
    private var mListener: IGatewayNetworkChangeListener? = null

    /**
     * Set true by every successful prepare and by the connect callback, false by the disconnect
     * callback and destroyTransmitter; read without locking.
     */
    @Volatile
    private var connectState = false

    abstract fun getWiringSelector(): IRouteWiringSelector<out X>

    abstract fun isGame(): Boolean

    override fun prepareTransmitter(): ITask<Tuple2<*, Long>> {
        val start = System.currentTimeMillis()
        // Read once into a local so the branch and its use see the same transmitter.
        val inUse = mTransmitter
        val transmitter: ITask<X> = if (inUse != null) {
            // A kept transmitter is prepared again (a TCP one reconnects here if its link
            // dropped), but the task still yields the transmitter itself.
            Tasker.from(inUse.prepare()).map { inUse }.toTask()
        } else {
            // With none kept, whatever the selector picks becomes the kept transmitter.
            Tasker.from(getWiringSelector().getTransmitter()).map { take(it) }.toTask()
        }
        return Tasker.from(transmitter).map<Tuple2<*, Long>> {
            // Reaching here means a transmitter is ready, so the flag is set even if no connect
            // callback fired. The Long is the elapsed time, e.g. 120 for a start at 1000 and an
            // end at 1120.
            connectState = true
            Tuple2(it, System.currentTimeMillis() - start)
        }.toTask()
    }

    /**
     * The transmitter is stored before its callbacks are wired. The callbacks read mListener when
     * they fire, so they reach whichever listener is registered at that moment.
     */
    private fun take(transmitter: X): X {
        mTransmitter = transmitter
        (transmitter as? AbsTransmitter<*>)?.transmitterStatusListener = object : AbsTransmitter.ITransmitterStatusListener {
            override fun onConnected(transmitter: ITransmitter<*>) {
                connectState = true
                mListener?.onConnected()
            }

            override fun onDisconnected(transmitter: ITransmitter<*>) {
                connectState = false
                mListener?.onDisconnected()
            }
        }
        if (transmitter is AbsHttpTransmitter) {
            // Game requesters get the game gateway service and others the plain one; interrupt
            // then puts the line straight into its idle state.
            transmitter.mGatewayService = if (isGame()) ServiceFinderProxy.findService(IGameGatewayInnerService::class.java)
            else ServiceFinderProxy.findService(IGatewayInnerService::class.java)
            transmitter.interrupt()
        }
        return transmitter
    }

    override fun destroyTransmitter() {
        // Does nothing if no transmitter was ever kept.
        val transmitter = mTransmitter ?: return
        connectState = false
        // An HTTPS line loses its gateway service and its pending heartbeat is cancelled; a
        // transmitter that manages connect state is also shut down.
        if (transmitter is AbsHttpTransmitter) {
            transmitter.mGatewayService = null
            transmitter.getOkHttpHeartBeat().interrupt()
        }
        (transmitter as? IConnectStateManager)?.shutdown()
    }

    /**
     * Sends a signed copy of the request (the caller's request stays as it was, so it can be sent
     * again) and reads the gateway's answer headers.
     */
    override fun request(info: IBaseGatewayService.GatewayRequestInfo): ITask<IBaseGatewayService.GatewayRespondInfo> {
        // The copy's headers are only what fillUpRequestHeaders returns for the original request,
        // the region id, the protocol and the gateway kind.
        return Tasker.from(prepareTransmitter()).taskMap { prepared ->
            val signed = IBaseGatewayService.GatewayRequestInfo().apply {
                servicePath = info.servicePath
                httpPath = info.httpPath
                isOneWay = info.isOneWay
                setBody(info.body)
                header.putAll(GatewayAuxiliaryFunction.fillUpRequestHeaders(info, getRegionId(), protocol(), isGame()))
            }
            // The tuple's first item is untyped; it is the transmitter from prepareTransmitter,
            // hence the cast back to X.
            @Suppress("UNCHECKED_CAST")
            (prepared.item1 as X).transmit(signed)
        }.map { respond ->
            GatewayAuxiliaryFunction.dumpRespondHeaders(respond.header, isGame())
            respond
        }.toTask()
    }

    override fun registerGatewayConnectListener(listener: IGatewayNetworkChangeListener) {
        mListener = listener
    }

    override fun removeGatewayConnectListener() {
        mListener = null
    }

    override fun isConnectState(): Boolean = connectState

    override fun setConnectState(connectState: Boolean) {
        this.connectState = connectState
    }

    /**
     * Not taken from the kept transmitter: it is whatever route the selector currently reports as
     * optimized.
     */
    override fun getInUseRouteWiringData(): RouteWiringData? = getWiringSelector().getOptimizedRouteWiring()

    override fun getRegionName(): String = mRegionData.regionName

    override fun getRegionId(): Int = mRegionData.regionId
}
