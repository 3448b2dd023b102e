package com.dc.angry.plugin_push.api

import com.dc.angry.api.bean.gateway.PushMessage

/**
 * 用于接收透传类型通知到达端侧
 */
interface IPushDataHandler {
    /**
     * 透传消息分发
     * @param msg 推送数据
     */
    fun handlePushRespond(msg:PushMessage)
}
