/*
 * Wraps each call in the OkHttp chain, logging the request before it proceeds and the status and
 * elapsed ms after, then returns the response unchanged.
 */
package com.dc.angry.abstraction.gateway.requester.ok_http

import com.dc.angry.utils.log.Agl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each gateway call's method, URL, answer code and time (debug builds only).
 */
class OkHttpLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        Agl.d("--okhttp --> %s %s", request.method(), request.url())
        // If proceed throws, the second log line is skipped and the exception propagates.
        val response = chain.proceed(request)
        Agl.d("--okhttp <-- %d %s (%dms)", response.code(), request.url(), System.currentTimeMillis() - start)
        return response
    }
}
