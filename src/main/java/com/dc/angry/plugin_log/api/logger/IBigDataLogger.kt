/*
 * Logs one big-data record, passed as any object.
 */
package com.dc.angry.plugin_log.api.logger

interface IBigDataLogger {

    fun log(extra: Any)
}
