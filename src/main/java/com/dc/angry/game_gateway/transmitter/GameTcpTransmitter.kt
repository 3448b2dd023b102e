/*
 * Builds the game gateway's TCP client for the base transmitter. getNClient assembles an NClient
 * whose timeouts come from a route config that is fetched lazily, and it falls back to
 * IRouteManager defaults when that config is null. The client's heartbeat ticker closes clients
 * that are stale or that outlive a shutdown. Its push handler forwards each message's header and
 * body to the push service, and unknown errors are logged with the client's hash. Request and
 * response logging hands Agl lambdas that build a format string and pretty-printed JSON.
 */
package com.dc.angry.game_gateway.transmitter

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.gateway.BaseGatewayService.Config.Tcp_net_config
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.abstraction.gateway.ping.PingResult
import com.dc.angry.abstraction.gateway.transmitter.BaseTcpTransmitter
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.bean.gateway.PushMessage
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.game_gateway.config.GameRouteManager
import com.dc.angry.s_client.SClientExecutor
import com.dc.angry.sdk_client.adapter.Message
import com.dc.angry.sdk_client.callback.IHeartbeatTicker
import com.dc.angry.sdk_client.callback.INPushHandler
import com.dc.angry.sdk_client.callback.IUnknownErrorHandler
import com.dc.angry.sdk_client.client.IClientExecutor
import com.dc.angry.sdk_client.client.INClient
import com.dc.angry.sdk_client.client.NClient
import com.dc.angry.sdk_client.config.HeartbeatConfig
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.log.Agl

//游戏TCP网络传输层
class GameTcpTransmitter(host: String, port: String, doPing: (Tuple2<String, String>) -> ITask<PingResult>) : BaseTcpTransmitter(host, port, doPing) {
    /**
     * The config is fetched through the shared provider on the first read of tcpConfig, and the
     * result is kept for later reads, including a null result.
     */
    private val configLazy = lazy(TcpConfigProvider.PROVIDER)

    //获取网络配置
    private val tcpConfig:Tcp_net_config? by configLazy


    //初始化网络服务
    override fun getNClient(): INClient {
        // The port string is turned into an int by ConvertUtils.s2i, and both read and write
        // timeouts use the same request_timeout value.
        return NClient.Builder(host, ConvertUtils.s2i(port))
            .readTimeout(tcpConfig?.request_timeout ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt())
            .writeTimeout(tcpConfig?.request_timeout ?: IRouteManager.DEFAULT_RW_TIMEOUT.toInt())
            .connectTimeout(tcpConfig?.connect_timeout ?: IRouteManager.DEFAULT_CONNECT_TIMEOUT.toInt())
            .appKey(GatewayAuxiliaryFunction.getAppKey())
            .gatewayKey(GatewayAuxiliaryFunction.getGatewayKey(true))
            .heartbeatConfig(
                HeartbeatConfig(
                    ticker = object : IHeartbeatTicker {
                        // this@GameTcpTransmitter is needed in this method because a plain this
                        // refers to the ticker object, not the transmitter.
                        override fun tick(client: INClient) {
                            // A client that is no longer the current one, or any client after the
                            // connection is shut down, is closed instead of logging a heartbeat.
                            if (isConnectionShutdown() || getMNClient() != client) {
                                Agl.lm(
                                    "--GAME  清理--游离--client--%d--transmitter--%d--",
                                    client.hashCode(),
                                    this@GameTcpTransmitter.hashCode()
                                )
                                client.close()
                            } else {
                                Agl.lm(
                                    "--GAME  网络--连接--心跳包--client--%d--transmitter--%d--host--%s--port--%s--",
                                    client.hashCode(),
                                    this@GameTcpTransmitter.hashCode(),
                                    host,
                                    port
                                )
                            }


                        }
                    })
            )
            .unknownErrorHandler(UnknownErrorHandler())
            .pushHandler(object : INPushHandler {
                override fun push(message: Message) {
                    // When getPushInnerService returns null, the push is dropped without any log.
                    getPushInnerService()?.handlePushRespond(
                        PushMessage(
                            message.getHeader(),
                            message.getBody()
                        )
                    )
                }
            })
            .monitorMissingPacket(MissingPacketMonitor())
            .withExecutor(ClientExecutorFactory.FACTORY)
            .build()
    }

    /**
     * Agl.d receives a lambda, so the JSON is serialized only when that lambda runs.
     */
    override fun responseLogcat(jo: JSONObject) {
        Agl.d { responseLogMessage(jo) }
    }

    /**
     * As with responses, the pretty-printed request JSON is built only inside the lambda passed to
     * Agl.d.
     */
    override fun requestLogcat(jo: JSONObject) {
        Agl.d { requestLogMessage(jo) }
    }

    /**
     * One stateless instance is the lazy initializer, so GameRouteManager is read at the first
     * access to tcpConfig, not when the transmitter is constructed.
     */
    private class TcpConfigProvider private constructor() : (() -> Tcp_net_config?) {

        override fun invoke(): Tcp_net_config? {
            return GameRouteManager.getTcpConfig()
        }

        companion object {
            val PROVIDER = TcpConfigProvider()
        }
    }

    private class UnknownErrorHandler : IUnknownErrorHandler {

        /**
         * The stack trace goes into the message text, and the class path, file name and number
         * passed with it are constants, not the real call site.
         */
        override fun error(client: INClient, e: Throwable) {
            AKLogger.error(
                "gateway unknown error, client id: ${client.hashCode()}, stack: ${Log.getStackTraceString(
                    e
                )}",
                "com.dc.angry.game_gateway.transmitter.GameTcpTransmitter\$getNClient\$2",
                "GameTcpTransmitter.kt",
                65
            )
        }
    }

    /**
     * Passed to withExecutor as a (host, port) function, and each call creates a new
     * SClientExecutor.
     */
    private class ClientExecutorFactory private constructor() :
        Function2<String, Int, IClientExecutor> {

        override fun invoke(p1: String, p2: Int): IClientExecutor {
            return createExecutor(p1, p2)
        }

        fun createExecutor(host: String, port: Int): IClientExecutor {
            return SClientExecutor(host, port)
        }

        companion object {
            val FACTORY = ClientExecutorFactory()
        }
    }
}

/**
 * Returns the format and its argument as a pair, and passing true to toJSONString turns on
 * fastjson's pretty formatting.
 */
private fun responseLogMessage(jo: JSONObject): Tuple2<String, Array<String>> =
    Tuple2(
        "(game-checkResponse) %s",
        arrayOf(JSONObject.toJSONString(jo, true))
    )

private fun requestLogMessage(jo: JSONObject): Tuple2<String, Array<String>> =
    Tuple2(
        "(game-checkRequest) %s",
        arrayOf(JSONObject.toJSONString(jo, true))
    )
