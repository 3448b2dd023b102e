/*
 * Sends gateway requests over a long-lived client connection as protobuf messages and matches each
 * response to its request by message id. transmit first calls prepare, which reuses a ready client
 * or starts one connection through connectClient. It then builds a REQ message with a fresh id and
 * a possibly compressed body, registers a waiter for two-way requests and hands the bytes to
 * sendMessage. Incoming bytes enter through onDataRespond: one-way messages go to the push
 * service, and all others resolve the waiter with the same id. The waiters map and the connection
 * state are shared across threads and guarded by this object's lock, and a waiter is completed by
 * whichever of response, timeout or clearWaiters removes it first.
 */
package com.dc.angry.game_gateway.transmitter

import android.text.TextUtils
import android.util.Log
import android.util.SparseArray

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.gateway.bean.ConnectState
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.exception.SocketException
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager
import com.dc.angry.abstraction.gateway.transmitter.AbsTransmitter
import com.dc.angry.abstraction.gateway.transmitter.ITransmitter
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.bean.gateway.PushMessage
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.internal.IDataProcessorService
import com.dc.angry.api.service.internal.IPushInnerService
import com.dc.angry.base.arch.func.Func1
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.arch.tuple.Tuple3
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.EmptyUtil
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.time.SingleThread
import com.dianchu.chaosgateway.MessageProtos
import com.google.protobuf.ByteString

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.text.Charsets

/**
 * T is the subclass's client type, and it flows through prepare, sendMessage and onDataRespond.
 */
abstract class AbsWebsocketTransmitter<T : Any?>(host: String, port: String): AbsTransmitter<T>(host, port), IConnectStateManager {

    // 自增的请求id
    companion object {
        /**
         * Held in the companion, so ids are unique across all transmitters in the process;
         * incrementAndGet makes the first id 2.
         */
        private val autoIncreaseId = AtomicInteger(1)
    }

    // 用于websocket通信的客户端对象
    private var client: T? = null
    // 数据压缩加密处理服务
    private var dataProcessorService: IDataProcessorService? = null

    // 推送的内部服务
    private var pushInnerService: IPushInnerService? = null

    // 记录连接状态
    private var connectState: ConnectState = ConnectState.IDLE
    // 保存等待相应的请求
    private val waiters = SparseArray<IAwait<Tuple2<MessageProtos.Message, T>>>()

    /**
     * prepare returns this stored value on its fast path, not the value produced by connectClient.
     */
    protected fun setClient(client: T?) {
        this.client = client
    }

    protected fun getClient(): T? {
        return client
    }

    /**
     * The CONNECTED check runs outside the lock. If the state says CONNECTED but the client is not
     * ready, the state drops to DISCONNECT and a fresh connect follows. This method never sets
     * CONNECTED itself; noticeConnected does that.
     */
    override fun prepare(): ITask<T> {
        if (getConnectState() == ConnectState.CONNECTED) {
            if (isClientReady()) {
                return Tasker.success(client)
            }
            // 虽然客户端没有准备好，但是ConnectState还没来得及改变
            noticeDisconnected()
        }

        // A second caller during a connect gets an error rather than opening a parallel
        // connection. The check and the update are made under one lock.
        synchronized(this) {
            if (getConnectState() == ConnectState.CONNECTING) {
                return Tasker.error(SocketException.preparing("ws 连接中..."))
            }

            // 更新下当前状态
            updateState(ConnectState.CONNECTING)
        }

        // If the connect fails, the state is reset to DISCONNECT, which lets a later prepare pass
        // the CONNECTING check and try again.
        return Tasker.from(connectClient())
            .doOnError { t->
                noticeDisconnected()
                AKLogger.info("AbsLonglinkTransmitter connect to address: ${getHost()} failed, port: ${getPort()}. " +
                        "\nstack:【 ${Log.getStackTraceString(t)} 】")
                Tasker.error<T>(t)
            }
            .toTask()
    }

    override fun transmit(info: IBaseGatewayService.GatewayRequestInfo): ITask<IBaseGatewayService.GatewayRespondInfo> {
        return Tasker.from(prepare())
            .map { client->
                //生成请求ID
                val requestGatewayId = autoIncreaseId.incrementAndGet()
                // 输出请求参数
                logTraffic(requestGatewayId, info, null)

                // 看看有没有数据要压缩
                var bodyByte = info.bodyByte
                // This stays NONE_COMPRESS for an empty body, and also when compression throws.
                var compressType = MessageProtos.CompressType.NONE_COMPRESS
                if (!EmptyUtil.isEmpty(bodyByte)) {
                    try {
                        // The type is assigned only after compress returns, so a failed compress
                        // sends the original bytes labelled NONE_COMPRESS, never raw bytes with a
                        // compressed label.
                        bodyByte = GatewayAuxiliaryFunction.compress(bodyByte)
                        compressType = GatewayAuxiliaryFunction.currentCompressType()
                    } catch (e: Exception) {
                        AKLogger.warn("wss compress failed: ${Log.getStackTraceString(e)}")
                    }
                }

                //组建消息
                val protocolMessageBuilder = MessageProtos.Message.newBuilder()
                    .setType(MessageProtos.MessageType.REQ)
                    .setId(requestGatewayId)
                    .setCompress(compressType)
                    .setServicePath(info.servicePath)
                    .setIsOneway(info.isOneWay)
                    .putAllMetadata(info.header)
                    .setBody(ByteString.copyFrom(bodyByte))
                // The Http-Path metadata key is added only when a path is given.
                if (!TextUtils.isEmpty(info.httpPath)) {
                    protocolMessageBuilder.putMetadata("Http-Path", info.httpPath)
                }

                // The client, built message and id travel together into hookMap.
                Tuple3(client, protocolMessageBuilder.build(), requestGatewayId)
            }
            .hookMap<Tuple2<MessageProtos.Message, T>> { triple, await->
                val requestGatewayId = triple.item3
                // 保存await，用于等待相应之后返回，当然这里是单向请求就不需要保存了
                if (!info.isOneWay) {
                    // The waiter is stored before sendMessage, so a response that arrives at once
                    // through onDataRespond still finds it.
                    putWaiter(requestGatewayId, await)
                }
                // 开始发送消息
                sendMessage(triple.item1, triple.item2.toByteArray(), requestGatewayId)
                if (info.isOneWay) {
                    await.onSuccess(Tuple2(MessageProtos.Message.newBuilder().setId(requestGatewayId).setIsOneway(true).build(), triple.item1))
                } else {
                    // 对请求进行超时监控
                    SingleThread.asyncWait(getRequestTimeout()) {
                        // 找出请求对应的await
                        val waiter = pickWaiter(requestGatewayId)
                        // pickWaiter removes the entry, so if the response already arrived this
                        // finds null and does nothing; the same removal stops a later response
                        // from completing a request that has already timed out.
                        waiter?.onError(SocketException.requestTimeout("tcp请求超时了，设置的超时时间：${getRequestTimeout()}ms"))
                    }
                }
            }
            // 开始等待结果的返回
            .map { tuple2 ->
                // 接收请求返回的消息
                val message = tuple2.item1
                // 从消息中获取字节流
                var bodyByte = message.body.toByteArray()
                // 判断是需要对字节流进行解码处理
                if (!EmptyUtil.isEmpty(bodyByte) && !message.isOneway) {
                    // Decompression uses the compress type named in the response, not the one used
                    // for the request.
                    bodyByte = getDataProcessorService().decompress(message.compress, bodyByte)
                }
                //组装返回对象
                val gatewayRespondInfo: IBaseGatewayService.GatewayRespondInfo = IBaseGatewayService.GatewayRespondInfo()
                // Server metadata goes in first, so the two Gw- keys added next overwrite any
                // metadata entries with the same names.
                gatewayRespondInfo.header.putAll(message.metadataMap)
                gatewayRespondInfo.header.put("Gw-Compress-Type", message.compress.name)
                gatewayRespondInfo.header.put("Gw-Datahandle-Type", message.datahandle.name)
                if (!EmptyUtil.isEmpty(bodyByte)) {
                    // For an empty body the body field is left unset.
                    gatewayRespondInfo.body = String(bodyByte!!, Charsets.UTF_8)
                }
                //输出响应参数
                logTraffic(message.id, info, gatewayRespondInfo)
                // 返回结果
                gatewayRespondInfo
            }
            .toTask()
    }

    /**
     * Both conditions are needed, because the state can still read CONNECTED after the client has
     * stopped being usable.
     */
    override fun isConnected(): Boolean {
        return getConnectState() == ConnectState.CONNECTED && isClientReady()
    }

    /**
     * Logs a pretty-printed JSON record of a request, or of a request plus its response, in debug
     * mode only. Any exception inside is printed and swallowed, so logging never fails a transmit.
     */
    private fun logTraffic(id: Int, info: IBaseGatewayService.GatewayRequestInfo, respondInfo: IBaseGatewayService.GatewayRespondInfo?) {
        if (!Agl.isDebugMode()) {
            // 线上环境不输出
            return
        }

        try {
            // 取出所有请求信息输出
            val jsonObject = JSONObject(true)
            val requestJson = JSONObject(true)
            jsonObject.put("host", getHost())
            jsonObject.put("port", getPort())
            jsonObject.put("msgId", id)
            requestJson.put("servicePath", info.servicePath)
            requestJson.put("httpPath", info.httpPath)
            requestJson.put("compressMethod", getDataProcessorService().compressType.name)
            // For WEBSOCKET the handle type stays NONE_HANDLE; other protocols overwrite it with
            // the service's encrypt type.
            requestJson.put("dataHandleType", MessageProtos.DataHandleType.NONE_HANDLE)
            if (getProtocolType() != ProtocolType.WEBSOCKET) {
                requestJson.put("dataHandleType", getDataProcessorService().encryptType.name)
            }

            requestJson.put("header", info.header)
            try {
                // A body that is not JSON fails with JSONException and is logged as a plain
                // string.
                val friendlyData = JSON.parseObject(String(info.bodyByte, Charsets.UTF_8))
                requestJson.put("data", friendlyData)
            } catch (e: JSONException) {
                // 请求数据不是json时按原字符串输出
                requestJson.put("data", String(info.bodyByte, Charsets.UTF_8))
            }
            jsonObject.put("req", requestJson)

            if (respondInfo != null) {
                val responseJson = JSONObject(true)
                responseJson.put("compressMethod", GatewayAuxiliaryFunction.readValueFromMapIgnoreCase(respondInfo.header, "Gw-Compress-Type"))
                responseJson.put("dataHandleType", GatewayAuxiliaryFunction.readValueFromMapIgnoreCase(respondInfo.header, "Gw-Datahandle-Type"))
                responseJson.put("header", respondInfo.header)

                // This parse has no inner fallback, so a response body that is not JSON ends in
                // the outer catch and nothing is logged for that response.
                val friendlyData = JSON.parseObject(respondInfo.body, JSONObject::class.java)
                responseJson.put("data", friendlyData)
                jsonObject.put("rsp", responseJson)
            }

            // 区分类型
            val func: Func1<String, String> = Func1 {
                // Adds a protocol label to the tag; for example, "checkRequest" under DCRPC
                // becomes "checkRequest Game-Tcp".
                when (getProtocolType()) {
                    ProtocolType.DCRPC -> {
                        return@Func1 "$it Game-Tcp"
                    }
                    ProtocolType.WEBSOCKET -> {
                        return@Func1 "$it Game-Websocket"
                    }
                    else -> {
                        return@Func1 "$it Game"
                    }
                }
            }

            if (respondInfo == null) {
                Agl.d({ Tuple2("(${func.call("checkRequest")}) %s", arrayOf(JSONObject.toJSONString(jsonObject, true))) })
            } else {
                Agl.d({ Tuple2("(${func.call("checkResponse")}) %s", arrayOf(JSONObject.toJSONString(jsonObject, true))) })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 收到服务器返回的数据后进行处理：推送消息交给推送服务，请求响应交给对应的waiter
     * @param client 发送请求的client对象
     * @param message 接收到的消息
     */
    protected fun onDataRespond(client: T, message: ByteArray) {
        // parseFrom throws on malformed bytes, and nothing here catches it, so the caller gets the
        // exception.
        val protocolMessageRespond = MessageProtos.Message.parseFrom(message)
        Agl.lm("--game onDataRespond isOneway: ${protocolMessageRespond.isOneway}")
        // A one-way message from the server is treated as a push, not as the answer to a request.
        if (protocolMessageRespond.isOneway) {
            // 推送的数据
            try {
                // A push that fails to decompress or dispatch is logged and dropped without
                // affecting pending requests.
                val body = getDataProcessorService().decompress(protocolMessageRespond.compress, protocolMessageRespond.body.toByteArray())

                // The metadata is copied into a HashMap that the PushMessage takes.
                val pushMessage = PushMessage(HashMap(protocolMessageRespond.metadataMap), body)
                // 通知分发推送消息
                getPushInnerService()?.handlePushRespond(pushMessage)
            } catch (t: Throwable) {
                t.printStackTrace()
                AKLogger.info("long link push data error, stack: ${Log.getStackTraceString(t)}")
            }
        } else {
            // 取出保存的请求
            val waiter = pickWaiter(protocolMessageRespond.id)
            // An unknown id, or one whose waiter already timed out or was cleared, yields null,
            // and the response is dropped.
            waiter?.onSuccess(Tuple2(protocolMessageRespond, client))
        }
    }

    /**
     * 为等待请求结果添加等待节点
     * @param id 请求的id
     * @param waiter 监听事件
     */
    @Synchronized
    protected fun putWaiter(id: Int, waiter: IAwait<Tuple2<MessageProtos.Message, T>>) {
        waiters.put(id, waiter)
    }

    /**
     * 取出指定id的waiter
     * @param id 需要取出的waiter对应的请求id
     */
    @Synchronized
    protected fun pickWaiter(id: Int): IAwait<Tuple2<MessageProtos.Message, T>>? {
        // Get and remove happen under one lock, so each waiter is handed out at most once.
        val waiter = waiters.get(id)
        waiters.remove(id)
        return waiter
    }

    /**
     * 清空所有请求等待
     */
    @Synchronized
    protected fun clearWaiters() {
        // The count is taken once, and each pass removes the entry at index 0, because pickWaiter
        // shrinks the map. With three waiters, three passes each remove the current first key. The
        // nested pickWaiter call is allowed because the monitor is reentrant, and onError runs
        // while the lock is held.
        val waitersSize = waiters.size()
        if (waitersSize > 0) {
            var index = 0
            do {
                val waiter = pickWaiter(waiters.keyAt(0))
                waiter?.onError(SocketException.disconnect("tcp断开连接，清空当前缓存的请求，缓存个数：$waitersSize"))
            } while (++index < waitersSize)
        }
    }

    /**
     * Shares the lock with prepare's synchronized block, so its CONNECTING check sees every
     * update.
     */
    @Synchronized
    override fun updateState(state: ConnectState) {
        connectState = state
    }

    @Synchronized
    override fun getConnectState(): ConnectState {
        return connectState
    }

    /**
     * 获取数据压缩加密处理服务
     */
    protected fun getDataProcessorService(): IDataProcessorService {
        // The lookup happens on first use and is cached; if findService returns null, the !! below
        // throws NullPointerException.
        if (dataProcessorService == null) {
            dataProcessorService = ServiceFinderProxy.findService(IDataProcessorService::class.java)
        }
        return dataProcessorService!!
    }

    /**
     * 通道连接上了
     */
    protected fun noticeConnected() {
        // 避免重复通知
        if (getConnectState() != ConnectState.CONNECTED) {
            // 更新数据通道状态为已连接
            updateState(ConnectState.CONNECTED)
            // The listener hears only a transition into CONNECTED; repeated calls while already
            // connected notify nobody.
            val transmitterStatusListener = getTransmitterStatusListener()
            transmitterStatusListener?.onConnected(this as ITransmitter<*>)
        }
    }

    /**
     * 通道的连接断开了
     */
    protected fun noticeDisconnected() {
        // 避免重复通知
        if (getConnectState() != ConnectState.DISCONNECT) {
            // 更新数据通道状态为已断开
            updateState(ConnectState.DISCONNECT)
            // Likewise, only a transition into DISCONNECT reaches the listener.
            val transmitterStatusListener = getTransmitterStatusListener()
            transmitterStatusListener?.onDisconnected(this as ITransmitter<*>)
        }
    }

    /**
     * 发送消息
     * @param client 发送请求的client对象
     * @param message 需要发送的消息内容
     * @param id 请求id
     */
    abstract fun sendMessage(client: T, message: ByteArray, id: Int)

    /**
     * 通道是否准备就绪，这里准备就绪是指能够正常使用了
     */
    abstract fun isClientReady(): Boolean

    /**
     * A failed task here makes prepare reset the state to DISCONNECT and log the host and port.
     */
    abstract fun connectClient(): ITask<T>

    /**
     * The value is in milliseconds, as the timeout error text states, and each two-way request
     * waits this long before failing.
     */
    abstract fun getRequestTimeout(): Long

    /**
     * The lookup is cached once it succeeds; while it returns null, incoming pushes are decoded
     * but not delivered.
     */
    private fun getPushInnerService(): IPushInnerService? {
        if (pushInnerService == null) {
            pushInnerService = ServiceFinderProxy.findService(IPushInnerService::class.java)
        }
        return pushInnerService
    }


}
