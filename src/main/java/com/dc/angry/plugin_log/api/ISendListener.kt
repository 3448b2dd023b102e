/*
 * A fun interface, so a lambda can serve as the listener.
 */
package com.dc.angry.plugin_log.api

/**
 * Starts uploading what is waiting.
 */
fun interface ISendListener {
    fun send()
}
