/*
 * Scheduling happens in the constructor, so creating one arms it; stop cancels the very runnable
 * instance that was queued.
 */
package com.dc.angry.abstraction.gateway.util

import com.dc.angry.utils.time.SingleThread

/**
 * Runs the block once after the delay, on the SDK's handler thread, unless stopped first.
 */
class SingleTimeTask(block: () -> Unit, delayMillis: Long) {
    private val task = Runnable { block() }

    init {
        SingleThread.asyncWait(delayMillis, task)
    }

    fun stop() {
        SingleThread.cancel(task)
    }
}
