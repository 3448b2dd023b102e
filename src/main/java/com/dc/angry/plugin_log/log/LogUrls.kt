/*
 * Holds the upload settings and fixed endpoint lists for the event collector, each endpoint ending
 * in the shared event path. Callers choose a list through the getters, since the lists themselves
 * are private and read-only.
 */
package com.dc.angry.plugin_log.log

object LogUrls {

    const val GATEWAY_URL_SP_KEY = "GATEWAY_URL_SP_KEY"
    const val RETRY_COUNT = 2
    const val EVENT_PATH = "client_event_multiple"
    /**
     * Sixty seconds expressed in milliseconds.
     */
    const val TIMEOUT_MS = 60000L

    fun getMainUrls(): List<String> {
        return MAIN_URLS
    }

    fun getHkCdnUrls(): List<String> {
        return HK_CDN_URLS
    }

    fun getCnUrls(): List<String> {
        return CN_URLS
    }

    fun getEmptyUrls(): List<String> {
        return EMPTY_URLS
    }

    fun getUatUrls(): List<String> {
        return UAT_URLS
    }

    /**
     * Nine endpoints in three groups of three, in the order listed; the first of each group uses
     * the default HTTPS port, the other two use port 18085.
     */
    private val MAIN_URLS = listOf(
        //HK
        "https://log-hk-1.collector.example/adtrace.v2/$EVENT_PATH",
        "https://log-hk-2.collector.example:18085/adtrace.v2/$EVENT_PATH",
        "https://log-hk-3.collector.example:18085/adtrace.v2/$EVENT_PATH",
        //美国
        "https://log-us-1.collector.example/adtrace.v2/$EVENT_PATH",
        "https://log-us-2.collector.example:18085/adtrace.v2/$EVENT_PATH",
        "https://log-us-3.collector.example:18085/adtrace.v2/$EVENT_PATH",
        //欧洲
        "https://log-eu-1.collector.example/adtrace.v2/$EVENT_PATH",
        "https://log-eu-2.collector.example:18085/adtrace.v2/$EVENT_PATH",
        "https://log-eu-3.collector.example:18085/adtrace.v2/$EVENT_PATH"
    )

    private val HK_CDN_URLS = listOf(
        "https://log-hk-cdn.collector.example/adtrace.v2/$EVENT_PATH",
    )

    private val CN_URLS = listOf(
        "https://log-cn-1.collector-cn.example:18085/adtrace.v2/$EVENT_PATH",
        "https://log-cn-2.collector-cn.example:18085/adtrace.v2/$EVENT_PATH",
    )

    /**
     * A caller choosing this set gets no endpoint at all.
     */
    private val EMPTY_URLS = emptyList<String>()

    private val UAT_URLS = listOf(
        "https://uat-log.collector-cn.example:8110/adtrace.v2/$EVENT_PATH"
    )
}
