/*
 * A fun interface, so a Kotlin lambda can stand for it.
 */
package com.dc.angry.plugin_push.api

/**
 * Hears each pushed message, as its info's JSON.
 */
fun interface IPushDataMonitor {
    fun onRespond(json: String)
}
