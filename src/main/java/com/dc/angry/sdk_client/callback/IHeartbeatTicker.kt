/*
 * NClient calls tick from its read thread for each heartbeat frame.
 */
package com.dc.angry.sdk_client.callback

import com.dc.angry.sdk_client.client.INClient

/**
 * Told each time the server answered a heartbeat of the client.
 */
interface IHeartbeatTicker {
    fun tick(client: INClient)
}
