package com.dc.angry.plugin_push.exception

/**
 * A push request that can't be made.
 */
class PushException(message: String) : RuntimeException(message)
