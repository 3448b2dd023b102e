/*
 * Reports app and game init progress to AKLogger as android_init events, each action identified by
 * a numeric code. logInitStart records the start time and trace id, which the later calls use to
 * compute durations and to tag events. Each event is a small data object turned into JSON and
 * logged on a background thread. The finish event is sent at most once, and only after a trace id
 * is set.
 */
package com.dc.angry.abstraction.impl.log.operator

import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.ex.IBusinessCodeException
import com.dc.angry.utils.common.UIHandler

object InitEventDelegate {

    /**
     * Stays 0 until logInitStart runs, so earlier durations equal the current epoch time in
     * milliseconds.
     */
    private var mInitStartTime: Long = 0
    /**
     * Empty until logInitStart runs. logInitFinish reads it to decide whether to send anything.
     */
    private var mInitTraceId: String = ""
    // Runs at most once, on the first logInitFinish after an init start
    private var mFinishAction: Action0? = (Action0 {
        // The duration is measured from logInitStart to the first logInitFinish call that passes
        // the trace id check.
        val initEnd = InitLogInfo(mInitTraceId, System.currentTimeMillis() - mInitStartTime)
        logEvent("init_2004", initEnd)
    })

    @JvmStatic
    fun logInitStart(traceId: String) {
        mInitStartTime = System.currentTimeMillis()
        mInitTraceId = traceId
        //发送日志
        logEvent("init_2000", InitLogInfo(traceId, 0))
    }

    @JvmStatic
    fun logInitBaseEnd() {
        logEvent(
            "init_2001", InitLogInfo(
                mInitTraceId, System.currentTimeMillis() - mInitStartTime
            )
        )
    }

    @JvmStatic
    fun logInitSuccess() {
        val initSuccess = InitLogInfo(
            mInitTraceId,
            System.currentTimeMillis() - mInitStartTime
        )
        logEvent("init_2002", initSuccess)
    }

    @JvmStatic
    fun logInitFailed(e: Throwable) {
        logEvent("init_2003", toErrorLogInfo(e))
    }

    @JvmStatic
    fun logGameInitSuccess() {
        logEvent(
            "init_2011", InitLogInfo(
                mInitTraceId, System.currentTimeMillis() - mInitStartTime
            )
        )
    }

    @JvmStatic
    fun logGameInitFailed(e: Throwable) {
        logEvent("init_2012", toErrorLogInfo(e))
    }

    @JvmStatic
    fun logInitFinish() {
        // With no init start yet, the call returns early and leaves the finish action pending for
        // a later call.
        if (TextUtils.isEmpty(mInitTraceId)) {
            return
        }
        mFinishAction?.call()
        // Cleared after the call, so repeat calls send nothing more.
        mFinishAction = null
    }

    @JvmStatic
    fun logClientInvokeEvent(actionId: String, duration: Long, traceId: String) {
        // The trace id joins both ids, so init id "abc" and traceId "7" give "abc-7".
        val data = InitLogInfo(
            "$mInitTraceId-$traceId", duration
        )
        logEvent(actionId, data)
    }

    @JvmStatic
    fun logClientErrorEvent(e: Throwable, actionId: String, duration: Long, traceId: String) {
        (toErrorLogInfo(e)).apply {
            this.traceId = "$mInitTraceId-$traceId"
            this.duration = duration
            logEvent(actionId, this)
        }
    }

    @JvmStatic
    fun toErrorLogInfo(e: Throwable): ErrorInitInfo {
        // Errors that are not business code exceptions get the code -1.
        val code = if (e is IBusinessCodeException) e.code else -1
        val errMsg = Log.getStackTraceString(e)
        val duration = System.currentTimeMillis() - mInitStartTime
        return ErrorInitInfo(mInitTraceId, duration, code, errMsg)
    }


    private fun logEvent(actionId: String, initLog: Any) {
        // Serializing to JSON and parsing back turns the data class fields into a JSONObject on a
        // sub thread.
        UIHandler.runOnSubThread {
            AKLogger.event(
                "android_init",
                actionId,
                JSONObject.parseObject(
                    JSON.toJSONString(initLog)
                ),
                "com.dc.angry.abstraction.impl.log.operator.InitEventDelegate",
                "InitEventDelegate.kt",
                95
            )
        }
    }

    /**
     * The fields are var so that logClientErrorEvent can overwrite traceId and duration on the
     * error info.
     */
    data class InitLogInfo(var traceId: String, var duration: Long)
    data class ErrorInitInfo(
        var traceId: String,
        var duration: Long,
        var errorCode: Int,
        var errMessage: String
    )
}
