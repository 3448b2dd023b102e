/*
 * Answers whether the link should be kept alive by rechecking network availability on each call
 * and logging the answer; nothing is cached between calls.
 */
package com.dc.angry.abstraction.gateway.util

import com.dc.angry.abstraction.gateway.beeper.SystemNetworkStatusDetector
import com.dc.angry.utils.log.Agl

/**
 * The keep-alive of the SDK gateway's long link once its heartbeat went silent: while the device
 * has a network, the gateways are asked to set their links up again.
 */
object StayActiveUtil {
    @JvmStatic
    fun isStayActive(): Boolean {
        val active = SystemNetworkStatusDetector.getInstant().recheck()
        Agl.d("--gateway stay active, network available: %s", active)
        return active
    }
}
