/*
 * Runs the push channel over the game gateway. connect builds a one-way request from the engine
 * connect data, the user token and the app key, and sends it through IGameGatewayService.
 * Responses arrive in handlePushRespond: an ActId 30000 reply marks the push as connected,
 * notifies the registered monitor and resends every cached label through addPushLabel. Other
 * successful replies store any ReCode and pass their info object to the IPushDataMonitor. The
 * label cache, cacheReCode, engineConnectData and pushConnected are shared across these calls.
 * setEngineConnectData must be called before connect, or buildPushRequest throws PushException.
 */
package com.dc.angry.plugin_push.connector

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.bean.gateway.PushMessage
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGameGatewayService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IGameGatewayInnerService
import com.dc.angry.api.service.internal.IPushInnerService
import com.dc.angry.api.service.internal.IUserService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_push.api.IPushConnector
import com.dc.angry.plugin_push.api.IPushDataHandler
import com.dc.angry.plugin_push.api.IPushDataMonitor
import com.dc.angry.plugin_push.exception.PushException
import com.dc.angry.utils.common.EmptyUtil
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl

import kotlin.text.Charsets

class PushConnectorImpl : IPushConnector, IPushDataHandler {


    /**
     * Filled lazily by the packageService getter on first access.
     */
    private var mPackageService: IPackageService? = null
    private var mUserService: IUserService? = null

    /**
     * Looks up IUserService once through ServiceFinderProxy and caches it; the !! throws
     * NullPointerException if the lookup returns null.
     */
    private val userService: IUserService
        get() {
            if (mUserService == null) {
                mUserService = ServiceFinderProxy.findService(IUserService::class.java)
            }
            return mUserService!!
        }

    /**
     * Unlike userService, this getter can return null; buildPushRequest applies !! to its result.
     */
    private val packageService: IPackageService?
        get() {
            if (mPackageService == null) {
                mPackageService = ServiceFinderProxy.findService(IPackageService::class.java)
            }
            return mPackageService
        }


    /**
     * Set by setEngineConnectData, merged into every connect payload, and cleared by disConnect;
     * while null, buildPushRequest throws PushException.
     */
    private var engineConnectData: JSONObject? = null
    private var pushDataMonitor: IPushDataMonitor? = null

    /**
     * 当前推送是否已经连接上。
     * */
    private var pushConnected = false
    /**
     * Listener told about push connect and disconnect; it is null after removeMonitor, so every
     * use goes through a null check.
     */
    private var gatewayMonitor: IGatewayNetworkChangeListener? = null
    private var gameGatewayInnerService: IGameGatewayInnerService? = null

    /**
     * Cached lookup used both to register the TCP monitor and to read logicalRegionId.
     */
    private val gatewayMonitorServer: IGameGatewayInnerService?
        get() {
            if (gameGatewayInnerService == null) {
                gameGatewayInnerService = ServiceFinderProxy.findService(IGameGatewayInnerService::class.java)
            }
            return gameGatewayInnerService
        }

    /**
     * 最后一次服务返回重连码，重连的时候要带上
     */
    private var cacheReCode = ""
    private var gameGatewayService: IGameGatewayService? = null
    private var mPushInnerService: IPushInnerService? = null
    /**
     * 缓存的有推送标签的列表，在重连成功时进行重新添加标签的请求。
     */
    private val labels: MutableList<String> = ArrayList()

    override fun isPushConnected(): Boolean {
        return pushConnected
    }

    override fun setEngineConnectData(data: JSONObject) {
        engineConnectData = data
    }

    override fun setPushDataMonitor(dataMonitor: IPushDataMonitor) {
        pushDataMonitor = dataMonitor
    }

    /**
     * If the inner gateway service is not found, nothing is registered. On TCP loss, a disconnect
     * is signalled only while push is connected. On TCP restore, a reconnect from cache is posted
     * only while push is not connected.
     */
    override fun monitorNetworkStatus() {
        val monitorServer = gatewayMonitorServer
        monitorServer?.registerGatewayMonitor(object : IGatewayNetworkChangeListener.DefaultGatewayTcpMonitor() {
            override fun onDisconnected() {
                Agl.d("--game monitorNetworkStatus -- onDisconnected isPushConnected: ${isPushConnected()}")
                if (isPushConnected()) {
                    noticeDisconnectEvent()
                }
            }

            override fun onConnected() {
                Agl.d("--game monitorNetworkStatus -- onConnected isPushConnected: ${isPushConnected()}")
                if (!isPushConnected())
                    // Runs 100 ms later on the UI handler and holds the connector's lock while
                    // asking IPushInnerService to reconnect with cached data.
                    UIHandler.postDelay({
                        synchronized(this@PushConnectorImpl) {
                            pushInnerService?.connectPushWithCache()
                        }
                    }, 100)
            }
        })
    }

    /**
     * This pipeline never sets pushConnected itself; the flag becomes true only when
     * handlePushRespond sees ActId 30000. The map step therefore calls onConnected only if an
     * earlier reply has already set the flag.
     */
    override fun connect(): ITask<Unit> {
        return Tasker.just {
                    val payload = JSONObject()
                    // The ReCode from the last server reply is attached when present; while
                    // cacheReCode is still empty, the field is left out.
                    if (!TextUtils.isEmpty(cacheReCode)) {
                        payload["ReCode"] = cacheReCode
                    }
                    val requestInfo = buildPushRequest(payload)
                    // Gw-Plugin "push" marks a connect or label request; disConnect sends
                    // "push-close" instead.
                    requestInfo.header["Gw-Plugin"] = "push"
                    requestInfo
                }
                .taskMap {
                    gatewayService?.distributePushConnection(it)
                }
                .map {
                    if (isPushConnected()) {
                        gatewayMonitor?.onConnected()
                    }
                    Unit
                }
                .doOnError {
                    // On any failure in the chain, the monitor is told of a disconnect and the
                    // error is passed on as an error task.
                    gatewayMonitor?.onDisconnected()
                    Tasker.error(it)
                }
                .toTask()
    }

    /**
     * Order matters here. Engine data overwrites keys already in the payload, such as ReCode. Jwt
     * comes from the user token only when the engine data lacks it. ActId, AppId and AppKey are
     * written last and override engine values. Example: engine data {"Jwt":"x","ActId":1} keeps
     * Jwt "x" but ends with ActId 30000.
     */
    private fun buildPushRequest(payload: JSONObject): IBaseGatewayService.GatewayRequestInfo {
        if (engineConnectData == null) {
            throw PushException("push connect data error!")
        }
        val requestInfo = IBaseGatewayService.GatewayRequestInfo()
        // AppId becomes -1 when the inner gateway service cannot be found.
        val logicalRegionId = gatewayMonitorServer?.logicalRegionId ?: -1
        payload.putAll(engineConnectData!!)
        if (payload["Jwt"] == null) {
            payload["Jwt"] = userService.gwToken
        }
        payload["ActId"] = 30000
        payload["AppId"] = logicalRegionId
        // Throws NullPointerException if IPackageService is not found; inside connect, this
        // happens in the Tasker.just block.
        payload["AppKey"] = packageService!!.appKey
        requestInfo.header["Push-Ver"] = "v1"
        requestInfo.setBody(payload.toJSONString())
        requestInfo.isOneWay = true
        return requestInfo
    }

    /**
     * Acts while push is connected or while connect data is still set. State is cleared before the
     * close request is sent, so the connector ends up disconnected even when no gateway service
     * exists. No monitor is notified here, and any exception is only printed.
     */
    override fun disConnect() {
        Agl.lm("--game PushConnectorImpl -- disConnect() mIsPushConnected: $pushConnected")
        if (pushConnected || engineConnectData != null) {
            try {
                val payload = JSONObject()
                val requestInfo = IBaseGatewayService.GatewayRequestInfo()
                requestInfo.setBody(payload.toJSONString())
                requestInfo.isOneWay = true
                requestInfo.header["Push-Ver"] = "v1"
                requestInfo.header["Gw-Plugin"] = "push-close"
                engineConnectData = null
                pushConnected = false
                Agl.lm("--game PushConnectorImpl -- disConnect() try mIsPushConnected: $pushConnected")
                // Returns early with state already cleared when IGameGatewayService is missing.
                val task = gatewayService?.distributePushRequest(requestInfo) ?: return
                task.await(DisconnectCallback());
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Sends ActId 30003 with a one-element ConnLabel array. The label is cached only on success,
     * with duplicates skipped, so it can be resent after a reconnect. A failure calls the
     * monitor's onDisconnected.
     */
    override fun addPushLabel(label: String) {
        Tasker.just {
                    val payload = JSONObject()
                    payload["ActId"] = 30003
                    payload["ConnLabel"] = arrayOf(label)
                    val requestInfo = IBaseGatewayService.GatewayRequestInfo()
                    requestInfo.setBody(payload.toJSONString())
                    requestInfo.header["Push-Ver"] = "v1"
                    requestInfo.header["Gw-Plugin"] = "push"
                    requestInfo.isOneWay = true
                    requestInfo
                }
                .taskMap {
                    gatewayService?.distributePushRequest(it)
                }
                .map {
                    Unit
                }
                .doOnError {
                    gatewayMonitor?.onDisconnected()
                    Tasker.error(it)
                }
                .await(object : Tasker.StubAwait<Unit>() {
                    override fun onSuccess(t: Unit) {
                        if (!labels.contains(label)) {
                            labels.add(label)
                        }
                        Agl.d("---推送addPushLabel onSuccess")
                    }

                    override fun onError(e: Throwable) {
                        Agl.d("---推送addPushLabel onError")
                    }
                })
    }


    /**
     * Sends ActId 30006. The label leaves the cache only on success, so a label whose removal
     * fails is still resent on the next reconnect.
     */
    override fun removePushLabel(label: String) {
        Tasker.just {
                    val payload = JSONObject()
                    payload["ActId"] = 30006
                    payload["ConnLabel"] = arrayOf(label)
                    val requestInfo = IBaseGatewayService.GatewayRequestInfo()
                    requestInfo.setBody(payload.toJSONString())
                    requestInfo.header["Push-Ver"] = "v1"
                    requestInfo.header["Gw-Plugin"] = "push"
                    requestInfo.isOneWay = true
                    requestInfo
                }
                .taskMap {
                    gatewayService?.distributePushRequest(it)
                }
                .map {
                    Unit
                }
                .doOnError {
                    gatewayMonitor?.onDisconnected()
                    Tasker.error(it)
                }
                .await(object : Tasker.StubAwait<Unit>() {
                    override fun onSuccess(t: Unit) {
                        if (labels.contains(label)) {
                            labels.remove(label)
                        }
                        Agl.d("---推送removePushLabel onSuccess")
                    }

                    override fun onError(e: Throwable) {
                        Agl.d("---推送removePushLabel onError")
                    }
                })
    }

    /**
     * Clears only the local cache; no request is sent, and labels already on the server stay
     * there.
     */
    override fun cleanLabels() {
        labels.clear()
        Agl.d("---推送cleanLabels")
    }

    override fun registerMonitor(monitor: IGatewayNetworkChangeListener) {
        gatewayMonitor = monitor
    }

    override fun removeMonitor() {
        gatewayMonitor = null
    }

    /**
     * The monitor is notified before the flag is cleared.
     */
    private fun noticeDisconnectEvent() {
        Agl.lm("--game --PushConnectorImpl-- noticeDisconnectEvent --推送--断开--连接--")
        if (gatewayMonitor != null) gatewayMonitor!!.onDisconnected()
        pushConnected = false
    }

    override fun handlePushRespond(msg: PushMessage) {
        try {
            // With no Gw-Code header the code stays 302, so such a message is treated as a
            // disconnect. A non-numeric header throws NumberFormatException, which the catch below
            // handles. Only code 1 goes on.
            var code = 302
            val gwCode = msg.header["Gw-Code"]
            if (gwCode != null) {
                code = Integer.parseInt(gwCode)
            }
            Agl.lm("--game --PushConnectorImpl-- handlePushRespond ---推送的message: \n$msg ")
            if (code != 1) {
                noticeDisconnectEvent()
                return
            }
            if (EmptyUtil.isEmpty(msg.body)) {
                return
            }
            val body = String((msg.body) ?: return, Charsets.UTF_8)
            Agl.lm("--game --PushConnectorImpl-- body:$body")

            val jsonObject = JSON.parseObject(body)
            // fastjson getIntValue returns 0 for a missing key, so a body without "code" counts as
            // success.
            val resultCode = jsonObject.getIntValue("code")
            // A body without "info" fails at containsKey below and ends in the catch block.
            val info = jsonObject.getJSONObject("info")
            val reCode = jsonObject.getString("ReCode")
            if (resultCode != 0) {
                Agl.lm("--game --PushConnectorImpl-- 推送返回码异常")
                return
            }
            // This is the connect acknowledgement. It returns before the ReCode step, so any
            // ReCode carried by the acknowledgement itself is not cached.
            if (info.containsKey("ActId") && info.getIntValue("ActId") == 30000) {
                if (gatewayMonitor != null) gatewayMonitor!!.onConnected()
                pushConnected = true
                Agl.lm("--game --PushConnectorImpl--推送--连接--成功--")
                //连接成功后重新注册缓存的标签
                for (label in labels) {
                    Agl.lm("--game --PushConnectorImpl--推送--重连--label:$label")
                    // Each cached label is sent again as a new request; its success callback finds
                    // the label already cached and does not add a duplicate.
                    addPushLabel(label)
                }
                return
            }
            //记录服务器返回的重连码
            if (reCode != null) {
                cacheReCode = reCode
            }
            // info is handed on as a JSON string; when no data monitor is set, the message is
            // dropped.
            if (pushDataMonitor != null) {
                val jsonString = info.toJSONString()
                pushDataMonitor!!.onRespond(jsonString)
            }
        } catch (e: Exception) {
            Agl.lm("--game --PushConnectorImpl-- 推送解析数据失败")
            e.printStackTrace()
        }

    }


    /**
     * Looks up IGameGatewayService once and caches it; it stays null if the lookup fails, and
     * callers use safe calls.
     */
    private val gatewayService: IGameGatewayService?
        get() {
            if (gameGatewayService == null) {
                gameGatewayService = ServiceFinderProxy.findService(IGameGatewayService::class.java)
            }
            return gameGatewayService
        }


    /**
     * Cached lookup of IPushInnerService, used only by the delayed reconnect in
     * monitorNetworkStatus.
     */
    private val pushInnerService: IPushInnerService?
        private get() {
            if (mPushInnerService == null) {
                mPushInnerService = ServiceFinderProxy.findService(IPushInnerService::class.java)
            }
            return mPushInnerService
        }
}
