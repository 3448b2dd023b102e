package com.dc.angry.plugin_m_dc_refactor.api

/**
 * The records the big-data monitor stores and uploads through the big-data log.
 */
interface IBigDataMonitor {

    /**
     * A custom record: its tag, the app and device it came from, when, and its data.
     */
    data class CustomInfo(
        val msg_tag: String,
        val app_key: String,
        val device_id: String,
        val event_time: String,
        val data: Map<String, Any>
    )

    /**
     * The client-open report: the app, the device and its attribution id, completed by
     * ClientOpenHelper with when and where the client opened.
     */
    data class ClientOpenInfo(
        val msg_tag: String,
        val app_key: String,
        val sdk_version: String,
        val package_name: String,
        val client_version: String,
        val device_id: String,
        val appsflyer_id: String,
        val device_model: String,
        val device_os: String,
        val os_version: String,
        val network_type: String,
        val event_time: String = "",
        val time_zone: String = "",
        val language: String = ""
    )
}
