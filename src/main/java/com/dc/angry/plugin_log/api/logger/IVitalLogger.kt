/*
 * Contract for logging a vital record; extra is required, caller optional.
 */
package com.dc.angry.plugin_log.api.logger

interface IVitalLogger {

    fun logVital(type: String, vitalId: String, extra: Any, eventCaller: String?)
}
