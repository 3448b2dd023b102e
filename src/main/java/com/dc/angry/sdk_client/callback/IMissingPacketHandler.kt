/*
 * NClient calls this from its read thread with the unmatched id when no waiter holds it.
 */
package com.dc.angry.sdk_client.callback

import com.dc.angry.sdk_client.adapter.Message
import com.dc.angry.sdk_client.client.INClient

/**
 * Gets an answer that came for a request no longer waiting (it timed out or the link was reset).
 */
interface IMissingPacketHandler {
    fun missing(client: INClient, id: Int, message: Message)
}
