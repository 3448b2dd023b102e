/*
 * Blocks one thread until a racing try wins, every try fails, or a time limit passes. The only
 * shared state is an atomic count of failures and a one-shot latch.
 */
package com.dc.angry.utils.time

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lets a thread wait for the first of several racing tries to win: each failed try ticks, the
 * winner interrupts. lockWithExpect blocks until a win (true), or until every try ticked or
 * maxMillis passed (false; 0 waits without limit). Once released, the lock is terminated, so a
 * late winner can tell it came too late.
 */
class WaitLock @JvmOverloads constructor(count: Int, private val maxMillis: Int = 0) {
    private val remaining = AtomicInteger(count)
    /**
     * A count of 0 or less starts the latch open, so lockWithExpect returns false at once.
     */
    private val latch = CountDownLatch(if (count > 0) 1 else 0)

    @Volatile
    private var interrupted = false

    @Volatile
    private var released = false

    fun tick() {
        if (remaining.decrementAndGet() <= 0) latch.countDown()
    }

    fun interrupt() {
        // The flag is set before the latch opens so the waiter sees it.
        interrupted = true
        latch.countDown()
    }

    fun terminated(): Boolean = interrupted || released

    fun lockWithExpect(): Boolean {
        // A maxMillis of 0 or less waits without limit.
        if (maxMillis > 0) latch.await(maxMillis.toLong(), TimeUnit.MILLISECONDS) else latch.await()
        released = true
        // With a count of 3, two ticks and then an interrupt give true, while three ticks give
        // false.
        return interrupted
    }
}
