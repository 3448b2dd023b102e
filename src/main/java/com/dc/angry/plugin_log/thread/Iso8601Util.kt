/*
 * Formats dates as ISO 8601 text.
 */
package com.dc.angry.plugin_log.thread

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Iso8601Util {

    /**
     * For example 2024-05-01T08:30:00.000+08:00.
     */
    fun getISO8601Timestamp(date: Date): String {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date)
    }
}
