/*
 * Upload contract for log batches and monitor records, each call returning an asynchronous task of
 * the server's status reply, plus the data shapes sent and parsed.
 */
package com.dc.angry.plugin_log.log

import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.base.task.ITask

interface IBigData<T> {
    fun sendLog(info: LogInfo<T>): ITask<LogRespBean>

    fun sendMonitor(monitor: MonitorInfo): ITask<LogRespBean>


    data class LogInfo<TR>(
        val msg_tag: String,
        val client_info: ClientInfo,
        val data_array: List<TR>
    ) {
        data class ClientInfo(
            val device_id: String,
            val app_key: String,
            val sdk_version: String,
            val app_version_code: Int,
            val app_version_name: String
        )
    }

    data class MonitorInfo(
        val http_path: String,
        val data: Any
    )

    /**
     * Fastjson builds this reply through the annotated constructor, mapping the status and info
     * fields by name.
     */
    data class LogRespBean @JSONCreator constructor(
        @JSONField(name = "status")
        val status: Int,
        @JSONField(name = "info")
        val info: String
    )

}
