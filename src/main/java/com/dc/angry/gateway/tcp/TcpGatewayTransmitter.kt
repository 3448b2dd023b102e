/*
 * Builds and configures the TCP client that the gateway transmitter sends through, and logs
 * request and response JSON pretty-printed at debug level. Timeouts come from the route manager's
 * TCP config, falling back to IRouteManager defaults, and the builder also gets the app and
 * gateway keys, an SClientExecutor and a missing-packet monitor. The heartbeat ticker ties the
 * client to the inherited transmitter state. Each tick from the current mNClient, before shutdown,
 * replaces a pending timeout task that calls stayActive and exposes heartbeatRelease to stop it.
 * Ticks from any other client close that client.
 */
package com.dc.angry.gateway.tcp

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.gateway.BaseGatewayService
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.abstraction.gateway.ping.PingResult
import com.dc.angry.abstraction.gateway.transmitter.BaseTcpTransmitter
import com.dc.angry.abstraction.gateway.util.SingleTimeTask
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.gateway.region.GatewayRouteManager
import com.dc.angry.s_client.SClientExecutor
import com.dc.angry.sdk_client.callback.IHeartbeatTicker
import com.dc.angry.sdk_client.callback.IUnknownErrorHandler
import com.dc.angry.sdk_client.client.INClient
import com.dc.angry.sdk_client.client.NClient
import com.dc.angry.sdk_client.config.HeartbeatConfig
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.log.Agl

internal class TcpGatewayTransmitter(
    host: String,
    port: String,
    doPing: (Tuple2<String, String>) -> ITask<PingResult>,
    private val stayActive: () -> Unit
) : BaseTcpTransmitter(host, port, doPing), IConnectStateManager {

    /**
     * Fetched once, on first use, so every client this transmitter builds later reuses the same
     * config object.
     */
    private val tcpConfig by lazy { GatewayRouteManager.getTcpConfig() }

    /**
     * May be null, so each builder setting below falls back to its own IRouteManager default.
     */
    private fun getTcpNetConfig(): BaseGatewayService.Config.Tcp_net_config? = tcpConfig

    /**
     * Builds a new client on each call. The read and write timeouts both use request_timeout.
     */
    override fun getNClient(): INClient {
        return NClient.Builder(host, ConvertUtils.s2i(port))
            .readTimeout(getTcpNetConfig()?.request_timeout ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt())
            .writeTimeout(getTcpNetConfig()?.request_timeout ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt())
            .connectTimeout(getTcpNetConfig()?.connect_timeout ?: IRouteManager.DEFAULT_CONNECT_TIMEOUT.toInt())
            .unknownErrorHandler(object : IUnknownErrorHandler {
                // Logs the client's hashCode as its id together with the full stack trace. The
                // class, file and number arguments are fixed literals.
                override fun error(client: INClient, e: Throwable) {
                    AKLogger.error(
                        "gateway unknown error, client id: ${client.hashCode()}, stack: ${
                            Log.getStackTraceString(
                                e
                            )
                        }",
                        "com.dc.angry.gateway.transmitter.TcpTransmitter\$getNClient\$1",
                        "TcpTransmitter.kt",
                        45
                    )
                }
            })
            .appKey(GatewayAuxiliaryFunction.getAppKey())
            .gatewayKey(GatewayAuxiliaryFunction.getGatewayKey(false))
            .heartbeatConfig(HeartbeatConfig(false, ticker = object : IHeartbeatTicker {
                // Held per ticker object, so each built client has its own pending timeout task.
                private var timeoutTask: SingleTimeTask? = null
                override fun tick(client: INClient) {
                    // A tick from a client that is no longer mNClient, or one after shutdown, is
                    // treated as stray and that client is closed instead of kept alive.
                    if (!isConnectionShutdown && mNClient == client) {
                        Agl.lm(
                            "--SDK  网络--连接--心跳包--client--%d--transmitter--%d--host--%s--port--%s--",
                            client.hashCode(), hashCode(), host, port
                        )
                        // Stops the previous tick's task first, so that at most one timeout task
                        // per client is pending. Without this, earlier tasks would still run and
                        // call stayActive even though heartbeats are arriving.
                        timeoutTask?.stop()
                        // 心跳超时后触发保活
                        timeoutTask = SingleTimeTask({
                            Agl.d("--网络--连接--心跳包--超时--保活策略开始--")
                            stayActive()
                        }, 10000)
                        // Reassigned on every tick. The lambda reads timeoutTask when it is
                        // called, so it stops whichever task is current at that moment.
                        heartbeatRelease = { timeoutTask?.stop() }
                    } else {
                        Agl.lm("--SDK  清理--游离--client--%d--transmitter--%d--", client.hashCode(), hashCode())
                        client.close()
                    }
                }
            }))
            .withExecutor { host, port ->
                SClientExecutor(host, port)
            }
            .monitorMissingPacket(MissingPacketMonitor())
            .build()
    }

    override fun responseLogcat(jo: JSONObject) {
        // The true flag tells fastjson to pretty-print, and the format and arguments are passed
        // inside a lambda as a Tuple2.
        Agl.d { Tuple2("(sdk-checkResponse) %s", arrayOf(JSONObject.toJSONString(jo, true))) }
    }

    override fun requestLogcat(jo: JSONObject) {
        Agl.d { Tuple2("(sdk-checkRequest) %s", arrayOf(JSONObject.toJSONString(jo, true))) }
    }
}
