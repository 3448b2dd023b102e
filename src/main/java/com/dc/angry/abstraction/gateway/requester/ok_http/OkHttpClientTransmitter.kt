/*
 * Sends gateway requests as HTTPS POSTs through an OkHttp client and turns the replies into
 * gateway response objects. The request body is compressed before sending, and its compression
 * type goes into the Gw-Compress-Type header. The reply's header of the same name picks how the
 * body is decompressed by a data processor service that is looked up lazily. A first task step
 * builds the Request, then hookMap enqueues the call and completes the awaiting side from OkHttp's
 * callback. The companion object caches one instance per protocol.
 */
package com.dc.angry.abstraction.gateway.requester.ok_http

import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.exception.HttpRequestException
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.internal.IDataProcessorService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos

import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class OkHttpClientTransmitter(connectTimeout: Int) : IOkHttpClientTransmitter {
    private val JSON_MEDIA_TYPE: MediaType = MediaType.get("application/json; charset=utf-8")
    private val mOkHttpClient: OkHttpClient
    private var mDataProcessorService: IDataProcessorService? = null

    override fun request(url: String, port: String, requestInfo: IBaseGatewayService.GatewayRequestInfo): ITask<IBaseGatewayService.GatewayRespondInfo> {
        // A null body becomes the bytes of an empty JSON object, so the POST always carries a JSON
        // body.
        var bodyByte = if (requestInfo.bodyByte == null) JSONObject().toJSONString().toByteArray() else requestInfo.bodyByte

        try {
            bodyByte = GatewayAuxiliaryFunction.compress(bodyByte)
            requestInfo.header["Gw-Compress-Type"] = GatewayAuxiliaryFunction.currentCompressType().name
        } catch (e: Exception) {
            // If compress throws, bodyByte keeps its uncompressed bytes. Removing the header keeps
            // the server from being told about a compression that was never applied.
            requestInfo.header.remove("Gw-Compress-Type")
            AKLogger.warn("https compress failed: ${Log.getStackTraceString(e)}",
                    "com.dc.angry.abstraction.gateway.requester.ok_http.OkHttpClientTransmitter",
                    "OkHttpClientTransmitter.kt", 56)
        }

        return Tasker.just {
            (Request.Builder().apply {
                val builder = StringBuilder()
                if (!url.startsWith("https://")) {
                    builder.append("https://")
                }
                builder.append(url)
                if (!port.isNullOrEmpty()) {
                    builder.append(":").append(port)
                }

                if (!requestInfo.servicePath.isNullOrEmpty()) {
                    if (!requestInfo.servicePath.startsWith("/")) {
                        builder.append("/")
                    }
                    builder.append(requestInfo.servicePath)
                }

                if (!requestInfo.httpPath.isNullOrEmpty()) {
                    if (!requestInfo.httpPath.startsWith("/")) {
                        builder.append("/")
                    }
                    builder.append(requestInfo.httpPath)
                }
                url(builder.toString())

                // Entries with null or empty values are skipped, so no empty headers are sent.
                requestInfo.header.forEach { (key, value) ->
                    if (!value.isNullOrEmpty()) {
                        addHeader(key, value)
                    }
                }
            }).post(RequestBody.create(JSON_MEDIA_TYPE, bodyByte)).build()
        }.hookMap<IBaseGatewayService.GatewayRespondInfo> { request, await ->

            mOkHttpClient.newCall(request).enqueue(object : Callback {
                // Transport failures, timeouts included, are reported as okhttp failures.
                // Exceptions raised while handling a received response go through unknownFailed in
                // onResponse instead.
                override fun onFailure(call: Call, e: IOException) {
                    await.onError(HttpRequestException.okhttpFailed(e.message, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val headers = response.headers()
                        val gatewayResponse = IBaseGatewayService.GatewayRespondInfo()

                        // Health checks skip decompression
                        if ("healthcheck" == requestInfo.servicePath) {
                            // The health-check result has no headers and no body, and the finally
                            // block still closes the response.
                            await.onSuccess(gatewayResponse)
                            return
                        }

                        headers.names().forEach {
                            gatewayResponse.header.put(it, headers[it])
                        }


                        // The header value is uppercased with Locale.ROOT, so "gzip" matches GZIP.
                        // A missing or unknown value throws, and the catch below turns it into an
                        // error that lists every response header.
                        val compressType = when (response.header("Gw-Compress-Type")?.toUpperCase(Locale.ROOT)) {
                            "NONE" -> MessageProtos.CompressType.NONE_COMPRESS
                            "GZIP" -> MessageProtos.CompressType.GZIP
                            "ZSTD" -> MessageProtos.CompressType.ZSTD
                            else -> throw UnsupportedOperationException("Compression method not defined (OkHttpClientTransmitter.request(...)): ${response.header("Gw-Compress-Type")} -header: {\n" +
                                    "${gatewayResponse.header.entries.joinToString(", \n") { "${it.key}: ${it.value}" }}\n}")
                        }

                        // With no body, the response keeps its default body. Otherwise the
                        // decompressed bytes are decoded with Kotlin's default UTF-8.
                        response.body()?.bytes()?.let {
                            gatewayResponse.body = String(dataProcessorService.decompress(compressType, it))
                        }


                        await.onSuccess(gatewayResponse)
                    } catch (e: Exception) {
                        await.onError(HttpRequestException.unknownFailed(e.message, e))
                    } finally {
                        // Releases the connection whether or not the body was read.
                        response.close()
                    }
                }
            })
        }.toTask()
    }

    /**
     * The service is found on first access and then reused. The !! throws if the finder returned
     * null, and that exception is caught in onResponse.
     */
    val dataProcessorService: IDataProcessorService
        get() {
            if (mDataProcessorService == null)
                mDataProcessorService = ServiceFinderProxy.findService(IDataProcessorService::class.java)
            return mDataProcessorService!!
        }


    init {
        // One millisecond value serves as the connect, read, write and whole-call timeout. For
        // example, 10000 caps each call at 10 seconds from start to finish.
        val builder = OkHttpClient.Builder()
                .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .callTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)

        // Request logging is added only in debug mode.
        if (Agl.isDebugMode()) {
            builder.addInterceptor(OkHttpLogInterceptor())
        }
        mOkHttpClient = builder.build()
        mOkHttpClient.retryOnConnectionFailure()
    }

    companion object {
        private val transmitters = HashMap<ProtocolType, OkHttpClientTransmitter>()
        /**
         * An existing instance for the protocol is returned as is, so a later timeout argument for
         * that protocol is ignored.
         */
        fun getOkHttpClientTransmitter(protocol: ProtocolType, timeout: Int): OkHttpClientTransmitter {
            return transmitters[protocol]
                    ?: OkHttpClientTransmitter(timeout).also { transmitters[protocol] = it }
        }
    }
}
