/*
 * Keeps gateway connections alive by running health checks on a main-looper Handler. Each check
 * reports back through an async callback, which queues the next delayed message, and handleMessage
 * turns that message into the next check. TCP and HTTPS keep-alives go through the gateway
 * service's distributeKeepAlive and push keep-alive goes through pushKeepLive. The HTTPS route is
 * probed directly with an OkHttp HEAD request. The last probed host, port and region are kept in
 * fields so a queued message can repeat the probe, and two atomic counters track HTTPS and push
 * failures across callback threads.
 */
package com.dc.angry.game_gateway

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.dc.angry.api.gateway.IBaseGatewayService.GatewayRequestInfo
import com.dc.angry.api.gateway.IBaseGatewayService.GatewayRespondInfo
import com.dc.angry.api.service.external.IGameGatewayService
import com.dc.angry.game_gateway.GameGatewayServiceImpl.DCDN_REQUESTER_TYPE
import com.dc.angry.game_gateway.GameGatewayServiceImpl.HTTPS_REQUESTER_TYPE
import com.dc.angry.game_gateway.GameGatewayServiceImpl.TCP_REQUESTER_TYPE
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.api.IDisposable
import com.dc.angry.utils.log.Agl
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 网关心跳检测管理器（网关场景）
 */
class GatewayHealthChecker
/**
 * Constructor of GatewayHealthChecker
 */
private constructor(private val gatewayService: IGameGatewayService) {
    // One client is built per instance and reused for every HEAD probe, so the probes share its
    // connection pool.
    private val httpClient: OkHttpClient = OkHttpClient().newBuilder().build()
    // Holds the last host, port and region passed to checkHttpsRoute. MSG_HTTPS_CHECK and
    // MSG_HTTPS_CHECK_FAILED re-probe with these values. Once resetRouteSelection blanks host and
    // port, those queued probes return early.
    private var host: String = ""
    private var port: String = ""
    private var regionName: String = ""
    // Counts HTTPS probe failures since the last restartHttpsRequester. Responses do not clear it,
    // so failures add up until a restart. It is atomic because OkHttp callbacks run off the main
    // thread.
    private val httpsFailCount = AtomicInteger()
    private val pushFailCount = AtomicInteger()

    /**
     * Handler
     */

    private val mHandler: Handler = @SuppressLint("HandlerLeak")
    // Bound to the main looper, so every handleMessage branch runs on the main thread, whichever
    // thread sent the message.
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Each branch first drops other pending copies of its own message, so at most one of
            // that kind stays queued, and then runs the matching check.
            when (msg.what) {
                MSG_TCP_RETRY -> {
                    Agl.i("--game tcp 重新获取请求器 start")
                    this.removeMessages(MSG_TCP_RETRY)
                    startKeepAlive(TCP_REQUESTER_TYPE)
                }
                MSG_HTTPS_RETRY -> {
                    Agl.i("--game https 重新获取请求器 start")
                    this.removeMessages(MSG_HTTPS_RETRY)
                    startKeepAlive(HTTPS_REQUESTER_TYPE)
                }
                MSG_HTTPS_CHECK -> {
                    this.removeMessages(MSG_HTTPS_CHECK)
                    checkHttpsRoute(host, port, regionName)
                }
                MSG_HTTPS_CHECK_FAILED -> {
                    this.removeMessages(MSG_HTTPS_CHECK_FAILED)
                    // Two failures force a restart. The first failure gives count 1 and another
                    // probe 10 s later. If that probe also fails, the count reaches 2 and this
                    // message calls restartHttpsRequester, which sets the count back to 0.
                    if (httpsFailCount.get() >= 2) {
                        restartHttpsRequester()
                    } else {
                        checkHttpsRoute(host, port, regionName)
                    }
                }
                MSG_PUSH_KEEPALIVE -> {
                    this.removeMessages(MSG_PUSH_KEEPALIVE)
                    startPushKeepAlive()
                }
                MSG_DCDN_RETRY -> {
                    this.removeMessages(MSG_DCDN_RETRY)
                    startKeepAlive(DCDN_REQUESTER_TYPE)
                }
                else -> {
                }
            }
        }
    }

    /**
     * 建立TCP心跳检测
     */
    fun restartTcpRequester() {
        Agl.i("--game tcp 重新获取请求器 start")
        // If a TCP requester is cached, it is flagged with setConnectState(false) before the new
        // keep-alive is sent.
        val tcpRequester = GameGatewayServiceImpl.mRequesterMap[TCP_REQUESTER_TYPE]
        if (tcpRequester != null) {
            tcpRequester.setConnectState(false)
        }
        startKeepAlive(TCP_REQUESTER_TYPE)
    }

    /**
     * 建立HTTPS检测
     */
    fun restartHttpsRequester() {
        Agl.i("--game https 重新获取请求器 start")
        val httpsRequester = GameGatewayServiceImpl.mRequesterMap[HTTPS_REQUESTER_TYPE]
        if (httpsRequester != null) {
            httpsRequester.setConnectState(false)
        }
        // Cleared here so the next probe cycle counts its failures from zero.
        httpsFailCount.set(0)
        startKeepAlive(HTTPS_REQUESTER_TYPE)
    }


    /**
     * 建立基础心跳检测
     *
     * @param requestType A string of requesterType
     */
    fun startKeepAlive(requestType: String) {
        // The keep-alive is a gateway request to HEALTH_CHECK_PATH for the given requester type.
        // The callback picks the next delay from the outcome, and for TCP and HTTPS a success
        // waits longer than an error.
        val info = GatewayRequestInfo()
        info.servicePath = HEALTH_CHECK_PATH
        gatewayService.distributeKeepAlive(info, requestType).await(object : IAwait<GatewayRespondInfo> {
            override fun onSubscribe(disposable: IDisposable) {}
            override fun onSuccess(gatewayRespondInfo: GatewayRespondInfo) {
                if (TCP_REQUESTER_TYPE == requestType) {
                    Agl.d("--game tcp 重新获取请求器 success")
                    // Removing before sending leaves one pending retry even when the handler and a
                    // callback both schedule one.
                    mHandler.removeMessages(MSG_TCP_RETRY)
                    //3.55min
                    mHandler.sendEmptyMessageDelayed(MSG_TCP_RETRY, 213000)
                } else if (HTTPS_REQUESTER_TYPE == requestType) {
                    Agl.d("--game https 重新获取请求器 success")
                    mHandler.removeMessages(MSG_HTTPS_RETRY)
                    //8.3min
                    mHandler.sendEmptyMessageDelayed(MSG_HTTPS_RETRY, 497000)
                }
            }

            override fun onError(throwable: Throwable) {
                if (TCP_REQUESTER_TYPE == requestType) {
                    Agl.w("--game tcp 重新获取请求器 error: " + throwable.message + " ")
                    mHandler.removeMessages(MSG_TCP_RETRY)
                    //1min
                    mHandler.sendEmptyMessageDelayed(MSG_TCP_RETRY, 60_000)
                } else if (HTTPS_REQUESTER_TYPE == requestType) {
                    Agl.w("--game https 重新获取请求器 error: " + throwable.message + " ")
                    mHandler.removeMessages(MSG_HTTPS_RETRY)
                    //2min
                    mHandler.sendEmptyMessageDelayed(MSG_HTTPS_RETRY, 120_000)
                } else if (DCDN_REQUESTER_TYPE == requestType) {
                    // A DCDN error only drops a queued DCDN retry, and a DCDN success queues
                    // nothing. So each MSG_DCDN_RETRY, as queued by resetRouteSelection, gives
                    // exactly one DCDN keep-alive.
                    mHandler.removeMessages(MSG_DCDN_RETRY)
                }
            }
        })
    }


    /**
     * 取消所有的队列消息
     */
    fun cancelAllMessages() {
        // Null removes every pending message and callback, which stops all cycles. A request
        // already in flight can still queue a new message when its callback runs.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 请求进行HTTPS检测
     */
    fun checkHttpsRoute(host: String, port: String, regionName: String) {
        // A blank host or port ends the probe cycle without scheduling anything. This is how the
        // cycle stops after resetRouteSelection.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            return
        }
        this.host = host
        this.port = port
        this.regionName = regionName
        // If the gateway's current region no longer matches the region this route was chosen for,
        // the route is dropped instead of probed and reselection is queued.
        if (TextUtils.isEmpty(host) || gatewayService.getCurrentRegion().regionName != regionName) {
            resetRouteSelection()
        } else {
            // The URL is built from the https scheme, host, port and HEALTH_CHECK_PATH, and HEAD
            // asks for headers only.
            val request = Request.Builder()
                    .url("https://$host:$port/$HEALTH_CHECK_PATH")
                    .method("HEAD", null)
                    .build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mHandler.removeMessages(MSG_HTTPS_CHECK_FAILED)
                    httpsFailCount.addAndGet(1)
                    Agl.d("--game https 心跳请求失败" + httpsFailCount.get() + "次")
                    // The failure message is what decides between another probe and a restart, 10
                    // s from now.
                    mHandler.sendEmptyMessageDelayed(MSG_HTTPS_CHECK_FAILED, 10_000)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any HTTP response, even an error status, counts as reachable. The response
                    // is closed to release its connection and the next probe is queued 15 s out,
                    // without touching the failure count.
                    Agl.d("--game https--心跳--host--$host--port--$port--" + response.code() + "--" + response.isSuccessful)
                    response.close()
                    mHandler.removeMessages(MSG_HTTPS_CHECK)
                    mHandler.sendEmptyMessageDelayed(MSG_HTTPS_CHECK, 15_000)
                }
            })
        }
    }

    /**
     * 推送TCP心跳检测
     */
    fun startPushKeepAlive() {
        val info = GatewayRequestInfo()
        info.servicePath = HEALTH_CHECK_PATH
        // Drops a queued poll, since this call's callback queues the next one.
        mHandler.removeMessages(MSG_PUSH_KEEPALIVE)
        gatewayService.pushKeepLive(info).await(object : IAwait<GatewayRespondInfo> {
            override fun onSubscribe(disposable: IDisposable) {}
            override fun onSuccess(gatewayRespondInfo: GatewayRespondInfo) {
                mHandler.sendEmptyMessageDelayed(MSG_PUSH_KEEPALIVE, 5_000)
            }

            override fun onError(throwable: Throwable) {
                // Success polls again every 5 s and failure retries after 3 s. The exception is
                // the second counted failure, which calls pushDisconnected and queues nothing,
                // ending the cycle; the count starts again for a restarted keep-alive.
                val failCount = pushFailCount.addAndGet(1)
                Agl.i("--GAME 推送健康检查异常 开始清除推送请求器 ")
                if (failCount == 2) {
                    pushFailCount.set(0)
                    gatewayService.pushDisconnected()
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_PUSH_KEEPALIVE, 3_000)
                }
            }
        })
    }

    /**
     * 取消TCP重试
     */
    fun cancelTcpRetry() {
        // Only a queued retry is removed. A TCP keep-alive already in flight queues a new retry
        // when its callback runs.
        mHandler.removeMessages(MSG_TCP_RETRY)
    }

    /**
     * 取消Push心跳
     */
    fun cancelPushKeepAlive() {
        // As with TCP, a push keep-alive in flight can still queue the next poll from its
        // callback.
        mHandler.removeMessages(MSG_PUSH_KEEPALIVE)
    }

    /**
     * 重置线路选择的时间
     */
    fun resetRouteSelection() {
        // Blanking host and port makes any later HTTPS probe return early. All pending HTTPS and
        // DCDN messages are dropped, and fresh HTTPS and DCDN keep-alives are queued 60 s out.
        Agl.d("--game 60秒后重新选择https线路")
        host = ""
        port = ""
        mHandler.removeMessages(MSG_HTTPS_RETRY)
        mHandler.removeMessages(MSG_DCDN_RETRY)
        mHandler.removeMessages(MSG_HTTPS_CHECK)
        mHandler.removeMessages(MSG_HTTPS_CHECK_FAILED)
        mHandler.sendEmptyMessageDelayed(MSG_HTTPS_RETRY, 60_000)
        mHandler.sendEmptyMessageDelayed(MSG_DCDN_RETRY, 60_000)
    }

    companion object {
        const val MSG_TCP_RETRY: Int = 0x0101
        const val MSG_HTTPS_RETRY: Int = 0x0102
        const val MSG_HTTPS_CHECK: Int = 0x0103
        const val MSG_HTTPS_CHECK_FAILED: Int = 0x0104
        const val MSG_PUSH_KEEPALIVE: Int = 0x0106
        const val MSG_DCDN_RETRY: Int = 0x0107
        const val HEALTH_CHECK_PATH: String = "healthcheck"
        /**
         * Set once by init. Later init calls keep the first instance even when given a different
         * service, and getInstance returns null until init runs.
         */
        private var instance: GatewayHealthChecker? = null

        /**
         * Get instance of GatewayHealthChecker
         *
         * @return GatewayHealthChecker
         */

        fun getInstance(): GatewayHealthChecker? {
            return instance
        }

        private fun setInstance(instance: GatewayHealthChecker) {
            Companion.instance = instance
        }

        /**
         * 初始化该管理类
         *
         * @param gatewayService A instance of IGameGatewayService
         */
        @JvmStatic
        fun init(gatewayService: IGameGatewayService) {
            if (instance == null) {
                setInstance(GatewayHealthChecker(gatewayService))
            }
        }
    }
}
