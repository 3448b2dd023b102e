/*
 * Probes a host:port on a sub thread by resolving the name and then opening a TCP socket. Each
 * probe logs one ping statistic before the result is handed on. Both steps have their own timeout
 * from the config, and any exception becomes a failed result rather than a failed task.
 */
package com.dc.angry.abstraction.gateway.ping

import com.dc.angry.abstraction.gateway.newlog.NewDistributeLog
import com.dc.angry.abstraction.gateway.util.angryLogEvent
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.common.UIHandler
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Pings a long link's host before it connects: resolves the name, then opens and closes a TCP
 * connection, and logs what it found. A failed ping is logged and reported in the result; it does
 * not stop the connect.
 */
class PingHelper(private val timeoutConfig: TimeoutConfig) {

    fun superPing(hostPort: Tuple2<String, String>, gatewayType: String): ITask<PingResult> {
        // item1 is the host and item2 the port; the blocking ping runs on the sub handler, not on
        // the caller's thread.
        return Tasker.just { ping(hostPort.item1, hostPort.item2) }
            .runOnSubThread(UIHandler.sub())
            .map { result ->
                angryLogEvent(NewDistributeLog.PingStatisticsLog, NewDistributeLog.PingStatisticLog().apply {
                    host = result.host
                    port = result.port
                    ip = result.ip
                    avgTime = result.time.toFloat()
                    successRate = if (result.success) 1f else 0f
                    // A single probe reports 1 or 0 as both the success rate and the socket
                    // proportion, with totalCount 1.
                    socketProportion = successRate
                    totalCount = 1
                    error = result.error
                })
                result
            }.toTask()
    }

    private fun ping(host: String, port: String): PingResult {
        val start = System.currentTimeMillis()
        var ip: String? = null
        return try {
            // Resolution runs in its own future so it can be cut off; a configured timeout of 0 or
            // less is raised to 1 ms.
            val address = CompletableFuture.supplyAsync { InetAddress.getByName(host) }
                .get(timeoutConfig.resolveTimeout.coerceAtLeast(1), TimeUnit.MILLISECONDS)
            ip = address.hostAddress
            // Socket.connect treats 0 as no timeout, so the 1 ms floor keeps the wait bounded. The
            // socket is closed by use as soon as connect returns.
            Socket().use { it.connect(InetSocketAddress(address, ConvertUtils.s2i(port)), timeoutConfig.pingTimeout.toInt().coerceAtLeast(1)) }
            PingResult(host, port, ip, true, System.currentTimeMillis() - start, null)
        } catch (e: Exception) {
            // ip stays null when resolution itself failed, which tells a name failure apart from a
            // connect failure; time covers everything up to the exception.
            PingResult(host, port, ip, false, System.currentTimeMillis() - start, e.toString())
        }
    }
}
