/*
 * Records vital events under the "angry_vital" tag. Unlike the other loggers, it creates its own
 * EventLogRepository and LogUploader in its constructor, so logVital needs no setup call first.
 * Each call stores a timestamped VitalLogBean and starts the upload loop once the store succeeds.
 */
package com.dc.angry.plugin_log.log.logger

import android.annotation.SuppressLint
import android.content.Context
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.logger.IVitalLogger
import com.dc.angry.plugin_log.log.LogUploader
import com.dc.angry.plugin_log.log.repository.EventLogRepository
import com.dc.angry.plugin_log.thread.Iso8601Util.getISO8601Timestamp
import java.util.Date

internal class VitalLogger(context: Context, isTest: Boolean) : BaseLogger<VitalLogger.VitalLogBean>(),
    IVitalLogger {

    init {
        // messageTag is set first because the repository is built with it; swapping these lines
        // would throw on the uninitialized lateinit.
        messageTag = "angry_vital"
        repository = EventLogRepository(messageTag, context, VitalLogBean::class.java)
        uploader = LogUploader(isTest)
    }

    @SuppressLint("CheckResult")
    override fun logVital(type: String, vitalId: String, extra: Any, eventCaller: String?) {
        repository.put(
            VitalLogBean(
                getISO8601Timestamp(Date()),
                type,
                vitalId,
                eventCaller,
                extra
            )
        ).await(object : Tasker.StubAwait<Void>() {

            override fun onSuccess(value: Void?) {
                send()
            }

            override fun onError(e: Throwable?) {
                e?.printStackTrace()
            }
        })
    }

    /**
     * The time field is serialized as "log_time" and the caller as "event_caller", the same names
     * that SystemLogBean and EventLogBean use.
     */
    data class VitalLogBean @JSONCreator constructor(
        @JSONField(name = "log_time")
        val log_time: String,

        @JSONField(name = "vital_type")
        val vital_type: String,

        @JSONField(name = "vital_id")
        val vital_id: String,

        @JSONField(name = "event_caller")
        val event_caller: String? = null,

        @JSONField(name = "extra")
        val extra: Any

    )
}
