/*
 * Each build stamps a CustomInfo with the fixed app key, the device id read from IDeviceService at
 * that call ("" if null), and the current time.
 */
package com.dc.angry.plugin_m_dc_refactor.info

import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor
import com.dc.angry.utils.common.DateUtil
import java.util.Date

/**
 * Makes custom records; the device id is the one of the moment the record is made.
 */
class CustomInfoBuilder(private val appKey: String, private val deviceService: IDeviceService) {

    /**
     * The time is ISO-8601 with milliseconds and a zone offset such as +08:00.
     */
    fun build(msgTag: String, data: Map<String, Any>): IBigDataMonitor.CustomInfo {
        return IBigDataMonitor.CustomInfo(
            msgTag,
            appKey,
            deviceService.dcDeviceId ?: "",
            DateUtil.date(Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
            data
        )
    }
}
