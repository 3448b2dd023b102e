/*
 * Both upload overloads build a body and pass it to post, which turns it into JSON bytes on a
 * background handler. The body is either a LogInfo holding the client info and the logs, or a
 * MonitorInfo wrapping host and param. postToCollector picks the URL list and the compression and
 * retries; postTo makes one HTTP exchange and parses the answer, and accepted reduces it to a
 * Boolean. The only instance state is the two constructor flags; services are looked up again for
 * every post.
 */
package com.dc.angry.plugin_log.log

import com.alibaba.fastjson.JSON
import com.blankj.utilcode.util.AppUtils
import com.dc.angry.api.interfaces.ICompressHandler
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IUploader
import com.dc.angry.utils.common.UIHandler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a batch of log records, or one monitor record, as JSON to the collector: to the UAT URL
 * when the config's is_test is set, else to the main URLs in turn, at most RETRY_COUNT + 1 tries
 * for one post. With compress the body goes through the "ZSTD" compress handler of group "net"
 * (Content-Encoding: zstd). An upload succeeds when the collector answers status 0; anything else,
 * or no answer, is a failure (false).
 */
class LogUploader<T>(private val isTest: Boolean, private val compress: Boolean = false) : IUploader<T>, IBigData<T> {

    override fun upload(host: String, param: Any): ITask<Boolean> =
        accepted(sendMonitor(IBigData.MonitorInfo(host, param)))

    override fun upload(host: String, logs: List<T>): ITask<Boolean> =
        accepted(Tasker.just(host).map { IBigData.LogInfo(it, clientInfo(), logs) }.taskMap { sendLog(it) }.toTask())

    override fun sendLog(info: IBigData.LogInfo<T>): ITask<IBigData.LogRespBean> = post(info)

    override fun sendMonitor(monitor: IBigData.MonitorInfo): ITask<IBigData.LogRespBean> = post(monitor)

    private fun accepted(answer: ITask<IBigData.LogRespBean>): ITask<Boolean> =
        Tasker.from(answer).map { it.status == 0 }.doOnError { Tasker.success(false) }.toTask()

    private fun post(body: Any): ITask<IBigData.LogRespBean> =
        Tasker.just(body).runOnSubThread(UIHandler.sub()).map { postToCollector(JSON.toJSONBytes(it)) }.toTask()

    private fun postToCollector(json: ByteArray): IBigData.LogRespBean {
        val urls = if (isTest) LogUrls.getUatUrls() else LogUrls.getMainUrls()
        val handler = if (compress) ServiceFinderProxy.findService("net", ICompressHandler::class.java, "ZSTD") else null
        val body = handler?.compress(json) ?: json
        // Starting with this error means an empty URL list ends in a thrown IOException instead of
        // a result.
        var failure = IOException("no collector URL")
        // Only IOException moves on to the next try; for example, with RETRY_COUNT 2 and URLs [a,
        // b] the tries go to a, b, a, and the last failure is thrown. Other exceptions leave at
        // once.
        for (attempt in 0..LogUrls.RETRY_COUNT) {
            // Also keeps attempt % urls.size from dividing by zero.
            if (urls.isEmpty()) break
            try {
                return postTo(urls[attempt % urls.size], body, handler != null)
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure
    }

    private fun postTo(url: String, body: ByteArray, zstd: Boolean): IBigData.LogRespBean {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = LogUrls.TIMEOUT_MS.toInt()
            connection.readTimeout = LogUrls.TIMEOUT_MS.toInt()
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The header follows whether a handler was found, not the compress flag alone.
            if (zstd) connection.setRequestProperty("Content-Encoding", "zstd")
            connection.outputStream.use { it.write(body) }
            // Any status other than 200, including other 2xx codes, is thrown as IOException and
            // so is retried on the next URL.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$url answered ${connection.responseCode}")
            }
            val answer = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            // A malformed answer throws fastjson's JSONException, not IOException, so it is not
            // retried.
            return JSON.parseObject(answer, IBigData.LogRespBean::class.java)
        } finally {
            connection.disconnect()
        }
    }

    private fun clientInfo(): IBigData.LogInfo.ClientInfo {
        // A service that is not found gives empty strings, so the client info is still built.
        val device = ServiceFinderProxy.findService(IDeviceService::class.java)
        val pkg = ServiceFinderProxy.findService(IPackageService::class.java)
        return IBigData.LogInfo.ClientInfo(
            device?.dcDeviceId ?: "",
            pkg?.appKey ?: "",
            pkg?.sdkVersion ?: "",
            AppUtils.getAppVersionCode(),
            AppUtils.getAppVersionName() ?: ""
        )
    }
}
