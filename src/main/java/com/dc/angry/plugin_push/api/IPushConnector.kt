/*
 * Contract of the push long link over the game gateway: connection state and lifecycle, engine
 * connect data, a monitor for pushed data, labels to add, remove or clear, and a gateway
 * network-change listener.
 */
package com.dc.angry.plugin_push.api

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener
import com.dc.angry.base.task.ITask

/**
 * Sends the push long link's requests through the game gateway and keeps its state.
 */
interface IPushConnector {
    fun isPushConnected(): Boolean

    fun setEngineConnectData(data: JSONObject)

    fun setPushDataMonitor(dataMonitor: IPushDataMonitor)

    fun monitorNetworkStatus()

    fun connect(): ITask<Unit>

    fun disConnect()

    fun addPushLabel(label: String)

    fun removePushLabel(label: String)

    fun cleanLabels()

    fun registerMonitor(monitor: IGatewayNetworkChangeListener)

    fun removeMonitor()
}
