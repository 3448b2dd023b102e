/*
 * Sends two app-startup events, and only from the main process: a launch event stamped with the
 * time this object was first initialised, and a visible event carrying the milliseconds elapsed
 * since then. The main-process check resolves the current process name through a chain of
 * fallbacks and caches it in processName. Each event is turned into a fastjson object and passed
 * to AKLogger on a background thread.
 */
package com.dc.angry.abstraction.impl.log.operator

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.utils.common.UIHandler

/**
 * Description: 静态类，用于记录app启动耗时业务
 */
internal object LaunchEventDelegate {
    /**
     * duration is 0 for the launch event and holds the elapsed milliseconds for the visible event.
     */
    data class LaunchLogInfo(var timeMillis: Long, var duration: Long)

    /**
     * Captured when the object is first accessed, so both events measure from that moment rather
     * than from process start.
     */
    private val launchTimeMillis = System.currentTimeMillis()

    var processName: String? = null
    /**
     * Tries the cached value, then Application.getProcessName, then reflection, then a scan of
     * running processes, and returns "" if all of them fail; an empty result is not cached, so the
     * next call tries again.
     */
    private fun getCurrentProcessName(context: Context): String {
        if (!TextUtils.isEmpty(processName)) {
            return processName!!
        }
        // Application.getProcessName is only available from API 28 (Android P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName()
        }
        if (!TextUtils.isEmpty(processName)) {
            return processName!!
        }
        try {
            // Reflection on the hidden ActivityThread class; any failure is swallowed and the pid
            // scan below runs instead.
            val clazz = Class.forName("android.app.ActivityThread")
            val method = clazz.getMethod("currentProcessName")
            val name = method.invoke(null)
            if (name is String) {
                processName = name
            }
            if (!TextUtils.isEmpty(processName)) {
                return processName!!
            }
        } catch (ignore: Exception) {
        }

        try {
            val pid = Process.myPid()
            val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcessInfoList: List<ActivityManager.RunningAppProcessInfo>? = mActivityManager.runningAppProcesses
            if (appProcessInfoList != null) {
                // Matches this process's pid against the system's list of running app processes.
                for (appProcess in appProcessInfoList) {
                    if (appProcess.pid == pid) {
                        if (appProcess.processName != null) {
                            processName = appProcess.processName
                            return appProcess.processName
                        }
                    }
                }
            }

        } catch (ignore: Exception) {
        }
        return ""
    }

    fun isMainProcess(context: Context): Boolean {
        // The main process is named after the package, so secondary processes such as "pkg:remote"
        // return false and log nothing.
        return context.packageName == getCurrentProcessName(context)
    }

    /**
     * 记录app启动事件
     */
    fun recordAppLaunch(context: Context) {
        if (isMainProcess(context)) {
            logEvent("launch_3000", LaunchLogInfo(launchTimeMillis, 0))
        }
    }

    /**
     * 记录app可见事件
     */
    fun recordAppVisible(context: Context) {
        // Example: launchTimeMillis 1000 and now 3500 give timeMillis 3500 and duration 2500.
        if (isMainProcess(context)) {
            logEvent(
                "launch_3001",
                LaunchLogInfo(System.currentTimeMillis(), System.currentTimeMillis() - launchTimeMillis)
            )
        }
    }

    private fun logEvent(actionId: String, launchLog: LaunchLogInfo) {
        UIHandler.runOnSubThread {
            AKLogger.event("android_launch", actionId, JSONObject.parseObject(JSON.toJSONString(launchLog)))
        }
    }
}
