/*
 * Contract for picking a working gateway route and the transmitter that reached it.
 */
package com.dc.angry.abstraction.gateway.selector

import com.dc.angry.abstraction.gateway.bean.RouteWiringData
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask

interface IRouteWiringSelector<T> {

    fun getTransmitter() : ITask<T>

    fun getTransmitter(count: Int) : ITask<T>

    /**
     * Host and port of the chosen route, or null when none has been chosen.
     */
    fun getOptimizedRouteWiring() : RouteWiringData?

    fun multipleWiringTransmit(requestInfo: IBaseGatewayService.GatewayRequestInfo)
            : ITask<Tuple2<T, IBaseGatewayService.GatewayRespondInfo>>

    /**
     * 是否游戏通道
     */
    fun isGame() : Boolean
}
