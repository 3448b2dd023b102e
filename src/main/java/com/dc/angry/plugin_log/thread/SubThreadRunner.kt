/*
 * Runs actions on a small shared background pool, where each submitted action is queued and then
 * executed by one of at most three named worker threads.
 */
package com.dc.angry.plugin_log.thread

import com.dc.angry.base.arch.action.Action0

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object SubThreadRunner {
    private val threadCounter = AtomicInteger(1)
    /**
     * Idle threads exit after 30 seconds, and once 1000 tasks are waiting, further submissions are
     * rejected by the default policy.
     */
    private val executor = ThreadPoolExecutor(
        3, 3,
        30L, TimeUnit.SECONDS,
        LinkedBlockingDeque(1000)
    ) { r -> createThread(r) }.apply { allowCoreThreadTimeOut(true) }

    private fun createThread(runnable: Runnable?): Thread {
        return Thread(runnable, "plugin_extra_log-${threadCounter.getAndIncrement()}-thread-")
    }

    fun runOnSubThread(action: Action0) {
        executor.execute { runAction(action) }
    }

    private fun runAction(action: Action0) {
        action.call()
    }
}
