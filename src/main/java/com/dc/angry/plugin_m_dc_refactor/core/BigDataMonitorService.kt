/*
 * Exposes the big-data monitor service and ties BigDataMonitorHelper to the app lifecycle. When
 * the application is created, it builds the helper and lets the log service's init callback switch
 * the helper on or off. It then reports a client open each time the protocol is agreed, and queues
 * a before_protocol event when no device id exists yet. doMonitor forwards custom events to the
 * helper.
 */
package com.dc.angry.plugin_m_dc_refactor.core

import android.text.TextUtils
import com.alibaba.fastjson.annotation.JSONCreator
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IAppsFlyer
import com.dc.angry.api.service.external.IBigDataMonitorService
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IDoMonitorService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.plugin_m_dc_refactor.info.ClientOpenHelper
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.log.Agl

@ServiceProvider(IBigDataMonitorService::class)
class BigDataMonitorService : IServiceLifecycle<BigDataMonitorService.Config>, IBigDataMonitorService {

    /**
     * These are not set in this class. They must be assigned before the onApplicationCreate
     * callback runs, because that callback reads all of them.
     */
    lateinit var deviceService: IDeviceService
    lateinit var androidService: IAndroidService
    @JvmField
    var appsFlyer: IAppsFlyer? = null
    lateinit var packageService: IPackageService
    lateinit var logService: IDoMonitorService

    /**
     * Assigned only at the end of the onApplicationCreate callback. A doMonitor call made earlier
     * finds it uninitialized and throws.
     */
    private lateinit var monitorHelper: BigDataMonitorHelper

    override fun onServiceStart() {
        androidService.lifeCycle.onApplicationCreate.subscribe {
            val helper = BigDataMonitorHelper(
                deviceService,
                androidService,
                appsFlyer,
                packageService,
                logService,
                ClientOpenHelper()
            )
            logService.registerBigDataLogger(object : IDoMonitorService.MonitorServiceListener {
                override fun init(isInit: Boolean) {
                    Agl.d("bigDataMonitor isInit is true!")
                    // The helper's flag follows isInit, so a false value stops later draining.
                    helper.setEnabled(isInit)
                }

            })

            androidService.lifeCycle.onAgreeProtocol.subscribe { mock ->
                Agl.i("Sensitive information BigDataMonitorService onAgreeProtocol()  mock = %s", mock)
                helper.reportClientOpen()
            }
            // With no device id yet, the event carries a generated UUID instead. It stays queued
            // until the helper is enabled.
            if (TextUtils.isEmpty(deviceService.dcDeviceId)) {
                val extra = HashMap<String, Any>()
                val uuid = DeviceUtil.getUUID()
                extra["uuid"] = uuid
                helper.enqueueCustomMonitor("before_protocol", extra)
            }
            monitorHelper = helper

        }
    }

    override fun onServiceLoad(config: Config) {
    }

    override fun onServiceUnload() {
    }

    override fun doMonitor(msgTag: String, extra: Map<String, Any>) {
        monitorHelper.enqueueCustomMonitor(msgTag, extra)
    }

    /**
     * Empty; the annotated no-arg constructor lets fastjson instantiate it.
     */
    class Config @JSONCreator constructor()
}
