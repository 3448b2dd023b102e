/*
 * Await callback for the one-way push close request sent by disConnect: success logs and
 * increments PushService.initiativeDisconnectCount, failure only logs the error message.
 */
package com.dc.angry.plugin_push.connector

import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.api.IDisposable
import com.dc.angry.plugin_push.PushService
import com.dc.angry.utils.log.Agl

class DisconnectCallback internal constructor() : IAwait<IBaseGatewayService.GatewayRespondInfo> {
    override fun onSuccess(tr: IBaseGatewayService.GatewayRespondInfo) {
        Agl.i("--game 推送主动断开请求成功。。。:")
        // The counter changes only on a successful close reply; a failed request leaves it
        // unchanged.
        PushService.initiativeDisconnectCount++
    }

    override fun onError(e: Throwable) {
        Agl.i("--game 推送主动断开请求失败。。。:" + e.message)
    }

    override fun onSubscribe(disposable: IDisposable) {
    }
}
