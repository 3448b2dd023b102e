/*
 * A single process-wide background thread that runs posted Runnables one at a time on its own
 * looper; init starts it and binds mHandler before any method runs.
 */
package com.dc.angry.utils.time

import android.os.Handler
import android.os.HandlerThread

object SingleThread : HandlerThread("angry-handler-thread") {

    private lateinit var mHandler:Handler

    init {
        start()
        mHandler = Handler(looper)
    }

    @Synchronized
    fun asyncWait(waitTime:Long, callback:Runnable){
        // Zero or negative waits post at once.
        if (waitTime <= 0L) {
            mHandler.post(callback)
        } else {
            mHandler.postDelayed(callback, waitTime)
        }
    }

    @Synchronized
    fun cancel(callback: Runnable) {
        mHandler.removeCallbacks(callback)
    }

    fun getHandler():Handler{
        return mHandler
    }
}
