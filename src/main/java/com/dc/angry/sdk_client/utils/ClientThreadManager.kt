/*
 * Runs background work on one shared scheduled thread pool and main-thread work through a Handler
 * on the main Looper. Every pool entry point calls checkPoolState first, which builds a new pool
 * when the current one has been shut down. Pool size is twice the processor count up to 4
 * processors and equal to it above that, so 2 cores give 4 threads and 8 cores give 8. Idle
 * threads, core ones included, end after 30 seconds. Threads come from ClientThreadFactory, which
 * names them and sets them to non-daemon and normal priority.
 */
package com.dc.angry.sdk_client.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object ClientThreadManager {
    private lateinit var pool: ScheduledExecutorService
        init {
            createThreadPool()
        }

        private fun createThreadPool() {
            val maxThreads = Runtime.getRuntime().availableProcessors()
            pool = ScheduledThreadPoolExecutor(if (maxThreads <= 4) maxThreads * 2 else maxThreads, ClientThreadFactory())
            //设置非活动线程保持为30秒。
            (pool as ScheduledThreadPoolExecutor).setKeepAliveTime(30, TimeUnit.SECONDS)
            //对于非活动线程，即使在核心池也允许动态管理
            (pool as ScheduledThreadPoolExecutor).allowCoreThreadTimeOut(true)
        }

        fun postDelay(action: Runnable, after: Long): ScheduledFuture<*> {
            //创建任务前先检查线程池状态,如已关闭则重建
            checkPoolState()
            return pool.schedule(action, after, TimeUnit.MILLISECONDS)
        }

        /**
         * With delay true the first run waits one interval, otherwise it starts at once; for
         * example interval 500 and delay false runs at 0, 500, 1000 ms.
         */
        fun postSchedule(action: Runnable, interval: Long, delay: Boolean): ScheduledFuture<*> {
            checkPoolState()
            return pool.scheduleAtFixedRate(action, if (delay) interval else 0L, interval, TimeUnit.MILLISECONDS)
        }

        /**
         * A zero-delay schedule is used so the work runs on the same scheduled pool as the timed
         * tasks.
         */
        fun execute(action: Runnable) {
            checkPoolState()
            pool.schedule(action, 0L, TimeUnit.MILLISECONDS)
        }

        fun executeOnMainThread(action: Runnable) {
            // A new Handler is created on every call; the action runs later on the main thread,
            // never inline.
            val handler = Handler(Looper.getMainLooper())
            handler.post(action)
        }

        fun cancel(action: Runnable) {

        }

        private fun checkPoolState() {
            if (pool.isShutdown || pool.isTerminated) {
                synchronized(ClientThreadManager::class) {
                    // shutdown is called before the pool field is replaced with a new pool.
                    pool.shutdown()
                    createThreadPool()
                }
            }
        }

        private class ClientThreadFactory : ThreadFactory {

            companion object {
                /**
                 * Shared by every factory, so each rebuilt pool gets a new number, e.g. threads of
                 * the second pool are named "sdk_client_pool-2-thread-1", "-2", and so on.
                 */
                private val poolNumber = AtomicInteger(1)
            }

            private val group: ThreadGroup
            private val threadNumber = AtomicInteger(1)
            private val namePrefix: String

            init {
                val s = System.getSecurityManager()
                group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
                namePrefix = "sdk_client_pool-" + poolNumber.andIncrement + "-thread-"
            }

            override fun newThread(r: Runnable): Thread {

                val t = Thread(group, r,
                        namePrefix + threadNumber.andIncrement,
                        0)
                // Threads are forced to be non-daemon with normal priority, whatever they inherit
                // from the creating thread.
                if (t.isDaemon) {
                    t.isDaemon = false
                }
                if (t.priority != Thread.NORM_PRIORITY) {
                    t.priority = Thread.NORM_PRIORITY
                }
                return t
            }
        }
    }
