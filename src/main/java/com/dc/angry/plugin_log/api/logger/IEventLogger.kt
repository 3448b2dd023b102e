/*
 * Contract for logging one event, with optional caller and extra payload.
 */
package com.dc.angry.plugin_log.api.logger

interface IEventLogger {

    fun log(eventType: String, eventId: String, eventCaller: String?, extra: Any? = null)
}
