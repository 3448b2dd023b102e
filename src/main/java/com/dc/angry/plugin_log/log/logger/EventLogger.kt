/*
 * Records tracking events under the "angry_event" tag. Set repositoryFunc and call onStart before
 * log, since log writes through the repository that onStart builds. Each log call timestamps an
 * EventLogBean and stores it. A successful store starts the inherited upload loop; store errors
 * are only printed.
 */
package com.dc.angry.plugin_log.log.logger

import android.annotation.SuppressLint
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IRepository
import com.dc.angry.plugin_log.api.logger.IEventLogger
import com.dc.angry.plugin_log.thread.Iso8601Util.getISO8601Timestamp
import java.util.Date

/**
 * @描述 《事件打点数据记录器》
 */
internal class EventLogger : BaseLogger<EventLogger.EventLogBean>(), IEventLogger {

    init {
        messageTag = "angry_event"
    }

    lateinit var repositoryFunc: (messageTag: String) -> IRepository<EventLogBean>

    fun onStart() {
        repository = repositoryFunc(messageTag)
    }

    @SuppressLint("CheckResult")
    override fun log(eventType: String, eventId: String, eventCaller: String?, extra: Any?) {
        Tasker.from(
            repository.put(
                EventLogBean(
                    getISO8601Timestamp(Date()),
                    eventType,
                    eventId,
                    eventCaller,
                    mapOf(eventType to mapOf(eventId to extra))
                )
            )
        ).await({
            send()
        }) {
            it.printStackTrace()
        }
    }

    data class EventLogBean @JSONCreator constructor(
        @JSONField(name = "event_time")
        val event_time: String,

        @JSONField(name = "event_type")
        val event_type: String,

        @JSONField(name = "event_id")
        val event_id: String,

        @JSONField(name = "event_caller")
        val event_caller: String? = null,

        @JSONField(name = "extra")
        val extra: Any

    )
}
