/*
 * A plain holder: header and body are private and read through getters; servicePath defaults to ""
 * and isOneWay to false.
 */
package com.dc.angry.sdk_client.adapter

/**
 * A message over the TCP long link: its header and body, the service it goes to and whether an
 * answer is expected.
 */
class Message(
    private val header: Map<String, String>,
    private val body: ByteArray,
    val servicePath: String = "",
    val isOneWay: Boolean = false
) {
    fun getHeader(): Map<String, String> = header

    fun getBody(): ByteArray = body
}
