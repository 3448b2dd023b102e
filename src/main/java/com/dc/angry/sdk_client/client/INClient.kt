/*
 * Implemented by NClient. connect's task fails if the gateway refuses the handshake, and requests
 * made after close fail at once.
 */
package com.dc.angry.sdk_client.client

import com.dc.angry.base.task.ITask
import com.dc.angry.sdk_client.adapter.Message

/**
 * The TCP long-link client of a gateway.
 */
interface INClient {
    /**
     * Opens the link and greets the gateway with the keys; onClosed hears once when the link
     * closes, from either side.
     */
    fun connect(onClosed: (INClient) -> Unit): ITask<INClient>

    /**
     * Sends the message and gives the gateway's answer (an empty one for a one-way message).
     */
    fun request(message: Message): ITask<Message>

    /**
     * Open, and its heartbeats still answered.
     */
    fun isConnected(): Boolean

    /**
     * Idempotent: it fails pending requests and runs onClosed once.
     */
    fun close()
}
