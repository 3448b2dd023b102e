/*
 * Queues monitoring events and forwards them, in order, to the monitor log service. Events arrive
 * on two paths: reportClientOpen builds and completes a client-open record asynchronously, and
 * enqueueCustomMonitor wraps a tag and a data map. Both paths add a task factory to pendingTasks
 * and then call execute. execute drains that list head-first, and only while the enabled flag set
 * through setEnabled is true.
 */
package com.dc.angry.plugin_m_dc_refactor.core

import android.util.Log
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.service.external.IAppsFlyer
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IDoMonitorService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_m_dc_refactor.info.ClientOpenHelper
import com.dc.angry.plugin_m_dc_refactor.info.ClientOpenTaskBuilder
import com.dc.angry.plugin_m_dc_refactor.info.CustomInfoBuilder
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor

class BigDataMonitorHelper(
    deviceService: IDeviceService,
    androidService: IAndroidService,
    flyer: IAppsFlyer?,
    packageService: IPackageService,
    private val logService: IDoMonitorService,
    private val clientOpenHelper: ClientOpenHelper
) {

    /**
     * Created once in init from a CustomInfoBuilder bound to the package app key, so every custom
     * event uses that same key.
     */
    private val customInfoFunc: (String, Map<String, Any>) -> IBigDataMonitor.CustomInfo
    private val clientOpenTaskFunc: () -> ITask<IBigDataMonitor.ClientOpenInfo>

    /**
     * Holds factories rather than tasks, so no work is created until execute reaches an entry.
     * Entries run in insertion order, and the head is removed only after it succeeds.
     */
    private val pendingTasks = mutableListOf<() -> ITask<Void>>()
    /**
     * Starts false, so anything queued before setEnabled(true) waits.
     */
    private var enabled = false

    init {
        val appKey = packageService.appKey
        val customInfoBuilder = CustomInfoBuilder(appKey, deviceService)
        customInfoFunc = customInfoBuilder::build
        val clientOpenTaskBuilder = ClientOpenTaskBuilder(
            androidService,
            deviceService,
            packageService,
            flyer,
            clientOpenHelper
        )
        clientOpenTaskFunc = clientOpenTaskBuilder::build
    }

    fun reportClientOpen() {
        // completeInfo runs on the built record before it is queued. If building or completing
        // fails, the error is only logged and no client-open event is queued.
        Tasker.from(clientOpenTaskFunc())
            .map { task -> clientOpenHelper.completeInfo(task) }
            .await({ info ->
                enqueueClientOpen(info)
                execute()
            }, {
                AKLogger.info(
                    "BigDataMonitorHelper monitorOfAppOpen: ${Log.getStackTraceString(it)}",
                    "com.dc.angry.plugin_m_dc_refactor.core.BigDataMonitorHelper",
                    "BigDataMonitorHelper.kt",
                    55
                )
            })
    }

    /**
     * Changing the flag does not drain the queue. Waiting entries run on the next
     * enqueueCustomMonitor call or the next successful reportClientOpen.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }



    private fun enqueueClientOpen(info: IBigDataMonitor.ClientOpenInfo) {
        pendingTasks.add {
            createClientOpenTask(info)
        }
    }


    private fun createClientOpenTask(info: IBigDataMonitor.ClientOpenInfo): ITask<Void> {
        // The empty task's value passes through unchanged, so only the doMonitor side effect
        // matters.
        return Tasker.empty<Void>()
            .map {
                logService.doMonitor(info)
                it
            }
            .toTask()
    }

    fun enqueueCustomMonitor(msgTag: String, data: Map<String, Any>) {
        pendingTasks.add {
            createCustomMonitorTask(msgTag, data)
        }
        execute()
    }

    private fun createCustomMonitorTask(
        msgTag: String,
        data: Map<String, Any>
    ): ITask<Void> {
        return Tasker.empty<Void>()
            .map {
                // The custom info is built when the entry runs, not when it was queued.
                logService.doMonitor(customInfoFunc.invoke(msgTag, data))
                it
            }
            .toTask()
    }

    // Runs queued monitor tasks one after another, only once the logger is enabled.
    private fun execute() {
        if (pendingTasks.isNotEmpty() && enabled) {
            // On failure the head stays in place and draining stops. The same entry is retried the
            // next time execute is called.
            Tasker.from(pendingTasks.first()())
                .await({
                    pendingTasks.removeAt(0)
                    execute()
                }, {
                    AKLogger.info(
                        "BigDataMonitorHelper innerExecute: ${Log.getStackTraceString(it)}",
                        "com.dc.angry.plugin_m_dc_refactor.core.BigDataMonitorHelper",
                        "BigDataMonitorHelper.kt",
                        92
                    )
                })
        }
    }
}
