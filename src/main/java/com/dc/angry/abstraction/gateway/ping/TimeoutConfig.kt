package com.dc.angry.abstraction.gateway.ping

/**
 * How long a ping may take to connect, and a host name to resolve (ms).
 */
class TimeoutConfig(val pingTimeout: Long, val resolveTimeout: Long)
