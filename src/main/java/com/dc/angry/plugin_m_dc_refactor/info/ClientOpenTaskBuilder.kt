/*
 * Builds a task that reads the package, Android and device services and the optional IAppsFlyer
 * into a ClientOpenInfo tagged "client_open". Every nullable value turns into "". event_time,
 * time_zone and language keep their "" defaults, which ClientOpenHelper.completeInfo fills.
 */
package com.dc.angry.plugin_m_dc_refactor.info

import com.dc.angry.api.service.external.IAppsFlyer
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor
import com.dc.angry.utils.common.DeviceUtil

/**
 * Gathers the client-open report from the services when the task runs; the AppsFlyer id is ""
 * without AppsFlyer.
 */
class ClientOpenTaskBuilder(
    private val androidService: IAndroidService,
    private val deviceService: IDeviceService,
    private val packageService: IPackageService,
    private val flyer: IAppsFlyer?,
    @Suppress("unused") private val clientOpenHelper: ClientOpenHelper
) {

    fun build(): ITask<IBigDataMonitor.ClientOpenInfo> {
        // The arguments follow ClientOpenInfo's order: app_key, sdk_version, package_name,
        // client_version, device_id, appsflyer_id, device_model, device_os, os_version,
        // network_type.
        return Tasker.just {
            IBigDataMonitor.ClientOpenInfo(
                "client_open",
                packageService.appKey ?: "",
                packageService.sdkVersion ?: "",
                androidService.packageName ?: "",
                deviceService.clientVersion ?: "",
                deviceService.dcDeviceId ?: "",
                flyer?.appsflyerId ?: "",
                DeviceUtil.getModel(),
                deviceService.deviceOs ?: "",
                deviceService.osVersion ?: "",
                deviceService.networkType ?: ""
            )
        }.toTask()
    }
}
