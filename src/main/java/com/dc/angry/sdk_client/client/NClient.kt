/*
 * Runs one gateway connection. connect opens an executor on a ClientThreadManager thread, starts a
 * daemon read thread, sends the handshake as an ordinary request, and starts heartbeats only after
 * Gw-Code 1. request parks its IAwait in waiters under a new id, and the read thread completes it
 * by the answer's id. Every frame read refreshes lastAnswer, which lost() measures. close() is the
 * single exit for callers, failures, the read loop and heartbeats, and a closed instance never
 * reopens.
 */
package com.dc.angry.sdk_client.client

import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.sdk_client.adapter.Message
import com.dc.angry.sdk_client.callback.IMissingPacketHandler
import com.dc.angry.sdk_client.callback.INPushHandler
import com.dc.angry.sdk_client.callback.IUnknownErrorHandler
import com.dc.angry.sdk_client.config.HeartbeatConfig
import com.dc.angry.sdk_client.utils.ClientThreadManager
import com.dianchu.chaosgateway.MessageProtos
import com.google.protobuf.ByteString
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The gateway's TCP long-link client. Each frame carries one MessageProtos.Message: a request and
 * its answer share an id; id 0 with the Gw-Heartbeat header is the heartbeat; a one-way message
 * from the server is a push. After connecting, the client greets the gateway with its keys (the
 * Gw-Plugin "handshake" message) and the gateway must answer Gw-Code 1.
 */
class NClient private constructor(private val builder: Builder) : INClient {
    /**
     * Whoever removes an entry first (the read thread, the timeout, a write failure or close) is
     * the only one to complete that await.
     */
    private val waiters = ConcurrentHashMap<Int, IAwait<Message>>()
    /**
     * incrementAndGet makes the first id 1, so requests never use 0, the protobuf default id that
     * heartbeat pings carry.
     */
    private val ids = AtomicInteger(0)

    @Volatile
    private var executor: IClientExecutor? = null

    @Volatile
    private var closed = false

    @Volatile
    private var lastAnswer = 0L
    private var heartbeat: ScheduledFuture<*>? = null
    private var onClosed: ((INClient) -> Unit)? = null

    override fun connect(onClosed: (INClient) -> Unit): ITask<INClient> {
        return Tasker.empty<Any?>().hookMap<INClient> { _, await ->
            ClientThreadManager.execute(Runnable {
                try {
                    // Set before opening, so a failed open, which goes through close(), still
                    // invokes onClosed.
                    this.onClosed = onClosed
                    val opened = builder.executorFactory(builder.host, builder.port)
                    opened.open(builder.connectTimeout, builder.writeTimeout)
                    executor = opened
                    lastAnswer = System.currentTimeMillis()
                    Thread({ readLoop(opened) }, "nclient-read-${builder.host}:${builder.port}").apply { isDaemon = true }.start()
                    await.onSuccess(this)
                } catch (e: Exception) {
                    // closed stays true, so a failed connect needs a new NClient from the Builder.
                    close()
                    await.onError(e)
                }
            })
        }.taskMap {
            // The handshake is a normal two-way request: it waits in waiters and fails after
            // readTimeout (10000 ms by default) without an answer.
            request(Message(mapOf(PLUGIN to HANDSHAKE, "Gw-Key" to builder.gatewayKey, "App-Key" to builder.appKey), ByteArray(0)))
        }.map { answer ->
            if (answer.getHeader()["Gw-Code"] != "1") {
                close()
                throw IOException("gateway refused the link: ${answer.getHeader()["Gw-Info"]}")
            }
            startHeartbeat()
            this as INClient
        }.toTask()
    }

    override fun request(message: Message): ITask<Message> {
        return Tasker.empty<Any?>().hookMap<Message> { _, await ->
            val opened = executor
            // Fails at once after close, or before connect has set the executor, without taking an
            // id.
            if (opened == null || closed) {
                await.onError(IOException("link closed"))
                return@hookMap
            }
            val id = ids.incrementAndGet()
            // The waiter goes in before the write, because the answer can reach the read thread
            // first. The timer does nothing if the answer already removed the waiter.
            if (!message.isOneWay) {
                waiters[id] = await
                ClientThreadManager.postDelay(Runnable {
                    waiters.remove(id)?.onError(SocketTimeoutException("no answer to request $id within ${builder.readTimeout}ms"))
                }, builder.readTimeout.toLong())
            }
            try {
                opened.write(MessageProtos.Message.newBuilder()
                    .setType(MessageProtos.MessageType.REQ)
                    .setId(id)
                    .setServicePath(message.servicePath)
                    .setIsOneway(message.isOneWay)
                    .putAllMetadata(message.getHeader())
                    .setBody(ByteString.copyFrom(message.getBody()))
                    .build().toByteArray())
            } catch (e: IOException) {
                // Removed before close(), so the await gets this error only and not a second "link
                // closed".
                waiters.remove(id)
                await.onError(e)
                close()
                return@hookMap
            }
            if (message.isOneWay) await.onSuccess(Message(emptyMap(), ByteArray(0)))
        }.toTask()
    }

    /**
     * Also false once more than 15000 ms pass without any frame.
     */
    override fun isConnected(): Boolean = executor != null && !closed && !lost()

    override fun close() {
        // The synchronized check-and-set lets only the first caller go on, so onClosed fires once
        // even when several threads close together.
        synchronized(this) {
            if (closed) return
            closed = true
        }
        heartbeat?.cancel(false)
        executor?.close()
        // remove settles the race between this loop and an arriving answer, so no await completes
        // twice.
        for (id in waiters.keys) {
            waiters.remove(id)?.onError(IOException("link closed"))
        }
        onClosed?.invoke(this)
    }

    private fun readLoop(opened: IClientExecutor) {
        try {
            // Runs until closed; with SClientExecutor, closing the socket makes a blocked read
            // throw, which ends the loop.
            while (!closed) {
                val proto = MessageProtos.Message.parseFrom(opened.read())
                lastAnswer = System.currentTimeMillis()
                val message = Message(proto.metadataMap, proto.body.toByteArray(), proto.servicePath, proto.isOneway)
                // A Gw-Heartbeat header wins over one-way and id, and one-way frames never
                // complete a waiter. An answer whose waiter is gone, for example after its
                // timeout, goes to the missing-packet handler.
                when {
                    proto.metadataMap.containsKey(HEARTBEAT) -> builder.heartbeatConfig?.ticker?.tick(this)
                    proto.isOneway -> builder.pushHandler?.push(message)
                    else -> waiters.remove(proto.id)?.onSuccess(message)
                        ?: builder.missingPacketHandler?.missing(this, proto.id, message)
                }
            }
        } catch (e: Exception) {
            // Errors after close are how the loop normally ends, so they are not reported.
            if (!closed) builder.unknownErrorHandler?.error(this, e)
        } finally {
            close()
        }
    }

    private fun startHeartbeat() {
        val config = builder.heartbeatConfig ?: return
        heartbeat = ClientThreadManager.postSchedule(Runnable {
            val opened = executor
            if (closed || opened == null) return@Runnable
            // Example: a last frame 16000 ms ago exceeds 3 × 5000 ms, so lost() holds; with
            // closeOnLost false, pings continue.
            if (lost() && config.closeOnLost) {
                close()
                return@Runnable
            }
            try {
                opened.write(MessageProtos.Message.newBuilder().putMetadata(HEARTBEAT, "ping").build().toByteArray())
            } catch (e: IOException) {
                close()
            }
        }, HEARTBEAT_INTERVAL, true)
    }

    private fun lost(): Boolean = System.currentTimeMillis() - lastAnswer > HEARTBEAT_INTERVAL * 3

    /**
     * Defaults: 10000 ms read and write timeouts, a 5000 ms connect timeout, empty keys, no
     * heartbeat and no handlers.
     */
    class Builder(internal val host: String, internal val port: Int) {
        internal var readTimeout = 10000
        internal var writeTimeout = 10000
        internal var connectTimeout = 5000
        internal var appKey = ""
        internal var gatewayKey = ""
        internal var heartbeatConfig: HeartbeatConfig? = null
        internal var unknownErrorHandler: IUnknownErrorHandler? = null
        internal var pushHandler: INPushHandler? = null
        internal var missingPacketHandler: IMissingPacketHandler? = null
        /**
         * Without withExecutor, connect fails with this IOException and closes the client.
         */
        internal var executorFactory: (String, Int) -> IClientExecutor = { _, _ -> throw IOException("no client executor") }

        fun readTimeout(millis: Int) = apply { readTimeout = millis }

        fun writeTimeout(millis: Int) = apply { writeTimeout = millis }

        fun connectTimeout(millis: Int) = apply { connectTimeout = millis }

        fun appKey(key: String) = apply { appKey = key }

        fun gatewayKey(key: String) = apply { gatewayKey = key }

        fun heartbeatConfig(config: HeartbeatConfig) = apply { heartbeatConfig = config }

        fun unknownErrorHandler(handler: IUnknownErrorHandler) = apply { unknownErrorHandler = handler }

        fun pushHandler(handler: INPushHandler) = apply { pushHandler = handler }

        fun monitorMissingPacket(handler: IMissingPacketHandler) = apply { missingPacketHandler = handler }

        fun withExecutor(factory: (String, Int) -> IClientExecutor) = apply { executorFactory = factory }

        fun build(): INClient = NClient(this)
    }

    private companion object {
        const val HEARTBEAT = "Gw-Heartbeat"
        const val PLUGIN = "Gw-Plugin"
        const val HANDSHAKE = "handshake"
        const val HEARTBEAT_INTERVAL = 5000L
    }
}
