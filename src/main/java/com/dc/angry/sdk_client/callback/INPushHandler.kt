/*
 * NClient calls push from its read thread for one-way frames.
 */
package com.dc.angry.sdk_client.callback

import com.dc.angry.sdk_client.adapter.Message

/**
 * Gets the messages the server pushes (one-way messages no request waits for).
 */
interface INPushHandler {
    fun push(message: Message)
}
