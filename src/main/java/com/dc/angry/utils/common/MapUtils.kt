package com.dc.angry.utils.common

import com.alibaba.fastjson.JSON

/**
 * JSON conversions.
 */
object MapUtils {

    /** The object of the JSON text, or null where the text is empty or not of that type. */
    fun <T> convertJsonToObject(json: String?, type: Class<T>): T? {
        if (json.isNullOrEmpty()) {
            return null
        }
        return try {
            JSON.parseObject(json, type)
        } catch (e: Exception) {
            null
        }
    }

    fun toJsonString(value: Any?): String = JSON.toJSONString(value)
}
