/*
 * Reports advertising events to AKLogger under the android_ad event name. Each method builds a map
 * from its arguments, often adding the current time or the network type, and logs it with a fixed
 * caller class, file and line. The two AdMob open events instead merge client data and extra
 * fields into one map of strings through combineData.
 */
package com.dc.angry.abstraction.impl.log.operator

import com.blankj.utilcode.util.NetworkUtils
import com.dc.angry.abstraction.impl.log.AKLogger

//广告日志上报
object AdEventDelegate {

    //广告预加载开始
    @JvmStatic
    fun logStartPreload(count: Int, isPersonalized: Boolean) {
        // The start time and the network type are read at the moment of the call, not passed in by
        // the caller.
        AKLogger.event("android_ad", "ad_start_preload", mapOf(
            "startTime" to System.currentTimeMillis(),
            "count" to count,
            "isPersonalized" to isPersonalized,
            "netType" to NetworkUtils.getNetworkType()
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 10)
    }

    //单个广告缓存结果上报
    @JvmStatic
    fun logAdCache(
        startTime: Long,
        platform: String,
        placeId: String,
        isSuccess: Boolean,
        errCode: Int?,
        errMsg: String?
    ) {
        // The caller supplies startTime while endTime is taken now, so the two together span the
        // cache attempt. errCode and errMsg go into the map even when null.
        AKLogger.event("android_ad", "ad_cache", mapOf(
            "startTime" to startTime,
            "endTime" to System.currentTimeMillis(),
            "platform" to platform,
            "placeId" to placeId,
            "netType" to NetworkUtils.getNetworkType(),
            "isSuccess" to isSuccess,
            "errCode" to errCode,
            "errMsg" to errMsg
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 22)
    }

    //广告过期
    @JvmStatic
    fun logAdCheckExpired(cacheTime: Long, platform: String, placeId: String) {
        // expiredTime is the time of this call, so together with cacheTime it shows how long the
        // ad was held.
        AKLogger.event("android_ad", "ad_check_expired", mapOf(
            "cacheTime" to cacheTime,
            "expiredTime" to System.currentTimeMillis(),
            "platform" to platform,
            "placeId" to placeId
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 38)
    }

    //广告状态变更
    @JvmStatic
    fun logAdChangeStatus(status: Map<String, Int>) {
        // The status map is nested as one value under "status" rather than spread into the
        // top-level map.
        AKLogger.event("android_ad", "ad_change_status", mapOf(
            "changeTime" to System.currentTimeMillis(),
            "status" to status
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 50)
    }

    //无缓存广告
    @JvmStatic
    fun logAdNoCached(count: Int) {
        AKLogger.event("android_ad", "ad_no_cached", mapOf(
            "time" to System.currentTimeMillis(),
            "count" to count
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 60)
    }

    //广告展示开始
    @JvmStatic
    fun logAdShowStart(startTime: Long, count: Int, platform: String, placeId: String, ref: String) {
        // Unlike the result event below, this one carries no end time, success flag or error.
        AKLogger.event("android_ad", "ad_show_start", mapOf(
            "startTime" to startTime,
            "count" to count,
            "platform" to platform,
            "placeId" to placeId,
            "ref" to ref
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 70)
    }

    //广告展示结果上报
    @JvmStatic
    fun logAdShowResult(
        startTime: Long,
        count: Int,
        platform: String,
        placeId: String,
        ref: String,
        isSuccess: Boolean,
        error: String?
    ) {
        // endTime is taken at the call while startTime comes from the caller, and error may be
        // null on success.
        AKLogger.event("android_ad", "ad_show_result", mapOf(
            "startTime" to startTime,
            "endTime" to System.currentTimeMillis(),
            "count" to count,
            "platform" to platform,
            "placeId" to placeId,
            "ref" to ref,
            "isSuccess" to isSuccess,
            "error" to error
        ), "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 83)
    }

    fun logAdGoogleLoaded(ref: String, reserve: String) {
        AKLogger.event("android_ad", "ad_google_loaded", mapOf("ad_id" to ref, "ad_debug_reserve" to reserve),
            "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 98)
    }

    fun logAdMobAdOpenSuccess(clientData: Map<String, Any?>?, extra: Map<String, Any?>) {
        // clientData may be null, and combineData then logs only the extra map.
        AKLogger.event("android_ad", "admob_ad_open_success", combineData(clientData, extra),
            "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 108)
    }

    fun logAdMobAdOpenFail(clientData: Map<String, Any?>?, extra: Map<String, Any?>) {
        AKLogger.event("android_ad", "admob_ad_open_fail", combineData(clientData, extra),
            "com.dc.angry.abstraction.impl.log.operator.AdEventDelegate", "AdEventDelegate.kt", 112)
    }

    // Values are stringified; entries of higher override those of lower
    private fun combineData(lower: Map<String, Any?>?, higher: Map<String, Any?>?):MutableMap<String, String?>{
        // The map is rebuilt on each call. For example, lower {a=1, b=x} and higher {b=2} give
        // {a="1", b="2"}.
        val map = HashMap<String, String?>()
        lower?.forEach {
            // Null values stay null rather than becoming the string "null", and a null map adds
            // nothing.
            map[it.key] = it.value?.toString()
        }
        higher?.forEach {
            // Written second, so on a key clash the higher value replaces the one from lower.
            map[it.key] = it.value?.toString()
        }
        return map
    }
}
