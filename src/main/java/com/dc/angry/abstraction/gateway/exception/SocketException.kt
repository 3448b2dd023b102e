/*
 * The long-link errors: three carry only a message, and only wsConnectFailed keeps the underlying
 * cause. As NetworkUnavailableException subclasses they become request-failed GatewayEx errors.
 * The simple name is the same as java.net.SocketException, so imports must pick the right one.
 */
package com.dc.angry.abstraction.gateway.exception

import com.dc.angry.base.global.constants.CONST_ERROR.code_sub

/**
 * A long link (TCP or WebSocket) was not ready, broke, or did not answer in time.
 */
class SocketException private constructor(code: Int, message: String?, cause: Throwable? = null) :
    NetworkUnavailableException(code, message, cause) {
    companion object {
        fun preparing(message: String) = SocketException(code_sub.gateway_tcp_preparing, message)

        fun disconnect(message: String) = SocketException(code_sub.gateway_tcp_disconnect, message)

        fun requestTimeout(message: String) = SocketException(code_sub.gateway_tcp_request_timeout, message)

        fun wsConnectFailed(message: String?, cause: Throwable) = SocketException(code_sub.gateway_ws_connect_failed, message, cause)
    }
}
