/*
 * Converts between objects and JSON with fastjson, and bridges callback-style tasks into
 * coroutines by suspending until a callback resumes them.
 */
package com.dc.angry.utils.common

import com.alibaba.fastjson.JSON
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * JSON conversions, and tasks and callbacks awaited in coroutines.
 */
object MapUtils {

    /** The object of the JSON text, or null where the text is empty or not of that type. */
    fun <T> convertJsonToObject(json: String?, type: Class<T>): T? {
        // Null or empty text gives null without calling the parser.
        if (json.isNullOrEmpty()) {
            return null
        }
        return try {
            // Any exception from parsing gives null, so the caller sees bad text and absent input
            // alike.
            JSON.parseObject(json, type)
        } catch (e: Exception) {
            null
        }
    }

    fun toJsonString(value: Any?): String = JSON.toJSONString(value)

    /** Suspends until the task gives its result, which it returns, or its error, which it throws. */
    suspend fun <T> forTask(task: ITask<T>): T = suspendCoroutine { continuation ->
        task.await(object : IAwait<T> {
            override fun onSuccess(t: T) = continuation.resume(t)

            override fun onError(e: Throwable) = continuation.resumeWithException(e)
        })
    }

    /**
     * Suspends until block resumes the continuation it is given; what block throws before that
     * is thrown here.
     */
    suspend fun <T> suspendWithTryCatch(block: (Continuation<T>) -> Unit): T = suspendCoroutine { continuation ->
        try {
            // block owns the continuation and must resume it exactly once, or the caller stays
            // suspended.
            block(continuation)
        } catch (e: Throwable) {
            // An exception thrown before block resumed the continuation is rethrown at the
            // suspension point.
            continuation.resumeWithException(e)
        }
    }
}
