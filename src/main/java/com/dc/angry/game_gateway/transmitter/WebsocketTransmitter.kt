/*
 * Connects to the game gateway over a secure WebSocket through OkHttp and exchanges framed binary
 * messages. connectClient builds the wss request, then connectSocket opens the socket and settles
 * the caller's await from whichever comes first while the attempt is pending: open, failure or a
 * timer. Outgoing data is wrapped as one header byte, a 4-byte big-endian length and the payload.
 * Incoming frames are unwrapped the same way and passed to onDataRespond only while connected.
 * When the live socket closes or fails, resetConnection clears the client, reports the disconnect
 * and drops waiters.
 */
package com.dc.angry.game_gateway.transmitter

import com.dc.angry.abstraction.gateway.BaseGatewayService.Config.Websocket_net_config
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.exception.SocketException
import com.dc.angry.abstraction.gateway.exception.TimeoutException
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.manager.IRouteManager
import com.dc.angry.base.arch.manager.DefaultAwaitManager
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.game_gateway.config.GameRouteManager
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.time.SingleThread
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

//游戏WS网络传输层
class WebsocketTransmitter(private val mHost: String, private val mPort: String) :
    AbsWebsocketTransmitter<WebSocket>(mHost, mPort), IConnectStateManager {

    /**
     * This marker byte starts every outgoing frame, and on receive its position is skipped without
     * comparing its value.
     */
    val header = byteArrayOf((-46).toByte())

    /**
     * This is the byte count that encodeLength writes and decodeLength reads, and both put the
     * most significant byte first.
     */
    val lengthFieldSize = 4

    /**
     * wsConfig is first read in init, so GameRouteManager is consulted during construction, and
     * the value is kept for later reads.
     */
    private val wsConfigLazy = lazy(WebsocketConfigProvider.PROVIDER)

    //获取网络配置
    private val wsConfig: Websocket_net_config? by wsConfigLazy

    private var okHttpClient: OkHttpClient? = null

    init {
        // The config values are milliseconds, and OkHttp sends a ping every PING_INTERVAL_SECONDS
        // (5 s) to keep the socket alive.
        okHttpClient = OkHttpClient.Builder()
            //设置连接超时时间
            .connectTimeout(wsConfig?.connect_timeout?.toLong() ?: IRouteManager.DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(wsConfig?.request_timeout?.toLong() ?: IRouteManager.DEFAULT_RW_TIMEOUT, TimeUnit.MILLISECONDS)
            .pingInterval(PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The request is built inside the task, then hookMap hands connectSocket an await that is
     * settled later from listener callbacks or the timeout.
     */
    override fun connectClient(): ITask<WebSocket> {
        return Tasker.just {
            buildRequest(this@WebsocketTransmitter)
        }.hookMap<WebSocket> { data, await ->
            connectSocket(this@WebsocketTransmitter, data, await)
        }.toTask()
    }

    override fun getProtocolType(): ProtocolType = ProtocolType.WEBSOCKET

    /**
     * When no client is stored this does nothing, and any effect on connection state arrives
     * through the listener callbacks.
     */
    override fun shutdown() {
        getClient()?.cancel()
    }

    /**
     * Ready only means a socket is stored: onOpen stores one and resetConnection clears it.
     */
    override fun isClientReady(): Boolean {
        return getClient() != null
    }

    //消息封帧:header+length+message
    override fun sendMessage(client: WebSocket, data: ByteArray, id: Int) {
        // For example, a 3-byte payload gives a frame of 1 + 4 + 3 = 8 bytes, with the length
        // bytes 00 00 00 03.
        val frameLength = header.size + lengthFieldSize + data.size
        val frame = ByteArray(frameLength)
        val lengthBytes = encodeLength(data.size)
        System.arraycopy(header, 0, frame, 0, header.size)
        System.arraycopy(lengthBytes, 0, frame, header.size, lengthBytes.size)
        System.arraycopy(data, 0, frame, header.size + lengthBytes.size, data.size)
        // The frame is sent as one binary WebSocket message.
        client.send(ByteString.of(frame, 0, frame.size))
    }

    override fun getRequestTimeout(): Long {
        return wsConfig?.request_timeout?.toLong() ?: IRouteManager.DEFAULT_RW_TIMEOUT
    }

    //重置为未连接状态
    private fun resetConnection() {
        // The client is cleared first, so the getClient() identity checks in later onClosed or
        // onFailure calls for this socket no longer match.
        setClient(null)
        noticeDisconnected()
        clearWaiters()
    }

    //将消息长度封装成4byte的字节码
    private fun encodeLength(i: Int): ByteArray {
        // Each pass shifts the value right by the remaining byte positions and keeps the low 8
        // bits. For example, 300 becomes 00 00 01 2C, and a negative input writes its sign bits.
        val byteArray = ByteArray(lengthFieldSize)
        if (lengthFieldSize > 0) {
            var offset = 0
            do {
                val bits = lengthFieldSize - 1 - offset
                val shift = i shr (bits * 8)
                byteArray[offset++] = (shift and 0XFF).toByte()
            } while (offset < lengthFieldSize)
        }
        return byteArray
    }

    //长度字段解码为int
    private fun decodeLength(bytes: ByteArray): Int {
        // Each byte is masked to 0..255 and shifted into place, so 00 00 01 2C gives 256 + 44 =
        // 300. A first byte of 0x80 or more yields a negative Int, which onMessage rejects.
        var length = 0
        if (lengthFieldSize > 0) {
            var offset = 0
            do {
                val bits = lengthFieldSize - offset - 1
                length += (bytes[offset++].toInt() and 0XFF) shl (bits * 8)
            } while (offset < lengthFieldSize)
        }
        return length
    }

    /**
     * One shared instance is the lazy initializer for wsConfig, and it delegates to
     * GameRouteManager.getWsConfig.
     */
    private class WebsocketConfigProvider private constructor() :
        (() -> Websocket_net_config?) {

        override fun invoke(): Websocket_net_config? {
            return getWsConfig()
        }

        fun getWsConfig(): Websocket_net_config? {
            return GameRouteManager.getWsConfig()
        }

        companion object {
            val PROVIDER = WebsocketConfigProvider()
        }
    }

    companion object {
        private const val PING_INTERVAL_SECONDS: Long = 5

        private fun buildRequest(transmitter: WebsocketTransmitter): Request {
            val builder = StringBuilder()
                .append("wss://").append(transmitter.mHost).append(":").append(transmitter.mPort)
                .append("/").append("websocket")
            val url = builder.toString()
            return Request.Builder().url(url).build()

        }

        private fun connectSocket(
            websocketTransmitter: WebsocketTransmitter,
            request: Request,
            await: IAwait<WebSocket>
        ) {
            // Each attempt gets a fresh manager holding only its own await, and an empty manager
            // tells the callbacks that this attempt is already settled.
            val connectSocketCache =
                DefaultAwaitManager<WebSocket>()
            connectSocketCache.offer(await)
            // The timeout lambda captures this variable. It is assigned only after newWebSocket
            // returns, so a timeout firing before then sees null.
            var pendingSocket: WebSocket? = null
            // The timer starts before the socket is created and uses the same connect timeout and
            // default as the OkHttp client.
            SingleThread.asyncWait(websocketTransmitter.wsConfig?.connect_timeout?.toLong() ?: IRouteManager.DEFAULT_CONNECT_TIMEOUT) {
                onConnectTimeout(connectSocketCache, pendingSocket)
            }
            Agl.d("Game-Websocket connect to %s ", request.url())
            val webSocketListener = object : WebSocketListener() {

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Agl.d("Game-Websocket-- onOpen response = %s ", response)
                    // An open that arrives after a timeout or failure has settled the attempt is
                    // ignored, and that socket is never stored as the client.
                    if (connectSocketCache.isEmpty()) {
                        return
                    } else {
                        websocketTransmitter.setClient(webSocket)
                        websocketTransmitter.noticeConnected()
                        connectSocketCache.withSuccess(webSocket)
                    }

                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    Agl.d(
                        "Game-Websocket-- onMessage bytesLength = " +
                                bytes.size() + ", bytes = " + bytes + " "
                    )
                    // Frames that arrive while not connected are dropped.
                    if (websocketTransmitter.isConnected()) {
                        var offset = 0
                        val data = bytes.toByteArray()
                        if (data.size < websocketTransmitter.header.size + websocketTransmitter.lengthFieldSize) {
                            Agl.d("Game-Websocket-- onMessage frame too short, bytesLength = %d", data.size)
                            return
                        }
                        val lengthArray = ByteArray(websocketTransmitter.lengthFieldSize)
                        System.arraycopy(
                            data,
                            websocketTransmitter.header.size,
                            lengthArray, 0,
                            websocketTransmitter.lengthFieldSize
                        )
                        offset += websocketTransmitter.header.size + websocketTransmitter.lengthFieldSize
                        val length = websocketTransmitter.decodeLength(lengthArray)
                        // The declared length must fit in the bytes after the 5-byte prefix, and
                        // bytes past it are ignored. For example, a 10-byte frame allows a length
                        // of 0 to 5, and 6 is rejected.
                        if (length < 0 || length > data.size - offset) {
                            Agl.d(
                                "Game-Websocket-- onMessage invalid length = %d, bytesLength = %d",
                                length,
                                data.size
                            )
                            return
                        }
                        val messageBytes = ByteArray(length)
                        System.arraycopy(data, offset, messageBytes, 0, length)
                        websocketTransmitter.onDataRespond(webSocket, messageBytes)
                    }

                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Agl.d("--Game-Websocket-- onClosed code = %d reason = %s", code, reason)
                    // Only the live client's close ends the connection.
                    if (websocketTransmitter.getClient() === webSocket) websocketTransmitter.resetConnection()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Agl.d("--Game-Websocket onFailure t = %s response = %s", t.message, response)
                    // The connection is reset when this attempt is still open or its socket is the
                    // live client; a settled, stale attempt's failure leaves a newer connection be.
                    if (!connectSocketCache.isEmpty() || websocketTransmitter.getClient() === webSocket) {
                        websocketTransmitter.resetConnection()
                    }
                    // A pending attempt fails with wsConnectFailed, carrying the failure's message
                    // and cause.
                    if (connectSocketCache.isEmpty()) {
                        return
                    } else {
                        connectSocketCache.withError(
                            SocketException.wsConnectFailed(
                                t.message,
                                t
                            )
                        )
                    }

                }
            }
            // If okHttpClient is null, no socket is created, and only the timeout can settle the
            // await.
            pendingSocket = websocketTransmitter.okHttpClient?.newWebSocket(request, webSocketListener)
        }

        private fun onConnectTimeout(
            connectSocketCache: DefaultAwaitManager<WebSocket>,
            pendingSocket: WebSocket?
        ) {
            // A timeout that fires after the attempt has settled does nothing.
            if (connectSocketCache.isEmpty()) {
                return
            } else {
                Agl.lm("--GAME 网络--连接--超时--")
                // Cancels this attempt's socket, then fails the attempt with code 907.
                pendingSocket?.cancel()
                connectSocketCache.withError(
                    TimeoutException(907)
                )
            }

        }
    }
}
