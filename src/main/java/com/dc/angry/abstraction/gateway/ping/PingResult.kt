package com.dc.angry.abstraction.gateway.ping

/**
 * What a ping of host:port found: the address, whether a connection opened and how long it took.
 */
class PingResult(val host: String, val port: String, val ip: String?, val success: Boolean, val time: Long, val error: String?)
