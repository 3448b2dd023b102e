package com.dc.angry.sdk_client.config

import com.dc.angry.sdk_client.callback.IHeartbeatTicker

/**
 * The client's heartbeat: the ticker hears each answered heartbeat. With closeOnLost the client
 * closes its link itself once the answers stop; without it the owner's ticker decides.
 */
class HeartbeatConfig(val closeOnLost: Boolean = true, val ticker: IHeartbeatTicker)
