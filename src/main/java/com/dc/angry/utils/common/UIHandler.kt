/*
 * Gives executors for the main thread and for a shared pool of background threads, plus delayed
 * posting to the main thread and a sleep that doesn't throw.
 */
package com.dc.angry.utils.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The main thread and the SDK's sub threads.
 */
object UIHandler {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The cached pool starts threads as needed and reuses idle ones; daemon threads don't keep the
     * JVM from exiting.
     */
    private val subExecutor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "angry-sub").apply { isDaemon = true }
    }

    /** Runs on the main thread. */
    fun main(): Executor = Executor { mainHandler.post(it) }

    /** Runs on a sub thread. */
    fun sub(): Executor = subExecutor

    fun runOnSubThread(block: Runnable) {
        subExecutor.execute(block)
    }

    fun postDelay(block: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(block, delayMillis)
    }

    fun sleep(millis: Long) {
        try {
            // An interrupt ends the sleep early without an error.
            Thread.sleep(millis)
        } catch (ignore: InterruptedException) {
        }
    }
}
