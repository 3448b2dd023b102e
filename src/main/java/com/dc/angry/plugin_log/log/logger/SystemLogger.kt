/*
 * Records runtime log lines under the "angry_log" tag. Once repositoryFunc is set, onStart builds
 * the repository that log writes to. Each call stores a SystemLogBean with an ISO 8601 timestamp
 * and the level as a lowercase name.
 */
package com.dc.angry.plugin_log.log.logger

import android.annotation.SuppressLint
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IRepository
import com.dc.angry.plugin_log.api.logger.ISystemLogger
import com.dc.angry.plugin_log.api.logger.ISystemLogger.LogLevel
import com.dc.angry.plugin_log.thread.Iso8601Util.getISO8601Timestamp
import java.util.Date

/**
 * @描述 系统运行日志记录器
 */
internal class SystemLogger : BaseLogger<SystemLogger.SystemLogBean>(), ISystemLogger {

    init {
        messageTag = "angry_log"
    }

    lateinit var repositoryFunc: (messageTag: String) -> IRepository<SystemLogBean>

    fun onStart() {
        repository = repositoryFunc(messageTag)
    }

    @SuppressLint("CheckResult", "LogConditional")
    override fun log(logLevel: LogLevel, logInfo: String, logCaller: String?) {
        // Unlike the other loggers, a successful store does not call send, so entries stay in the
        // repository until send is called on this logger.
        Tasker.from(
            repository.put(
                SystemLogBean(
                    getISO8601Timestamp(Date()),
                    toLevelName(logLevel),
                    logInfo,
                    logCaller
                )
            )
        ).await({}) {
            it.printStackTrace()
        }
    }

    /**
     * The when covers every LogLevel, so adding a level without a name here fails to compile; for
     * example, WARN becomes "warn".
     */
    private fun toLevelName(logLevel: LogLevel): String = when (logLevel) {
        LogLevel.TRACE -> "trace"
        LogLevel.DEBUG -> "debug"
        LogLevel.INFO -> "info"
        LogLevel.WARN -> "warn"
        LogLevel.ERROR -> "error"
        LogLevel.FATAL -> "fatal"
    }

    /**
     * fastjson writes it with the snake_case JSONField names; log_caller may be null.
     */
    data class SystemLogBean @JSONCreator constructor(
        @JSONField(name = "log_time")
        val log_time: String,

        @JSONField(name = "log_level")
        val log_level: String,

        @JSONField(name = "log_info")
        val log_info: String,

        @JSONField(name = "log_caller")
        val log_caller: String?
    )
}
