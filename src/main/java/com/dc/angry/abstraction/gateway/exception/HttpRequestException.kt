/*
 * As a NetworkUnavailableException it maps to the request-failed GatewayEx. The two factories
 * differ only in sub code, and both require a cause.
 */
package com.dc.angry.abstraction.gateway.exception

import com.dc.angry.base.global.constants.CONST_ERROR.code_sub

/**
 * An HTTPS (or DCDN) request failed in transport or while its answer was read.
 */
class HttpRequestException private constructor(code: Int, message: String?, cause: Throwable?) :
    NetworkUnavailableException(code, message, cause) {
    companion object {
        fun okhttpFailed(message: String?, cause: Throwable) = HttpRequestException(code_sub.gateway_https_request_failed, message, cause)

        fun unknownFailed(message: String?, cause: Throwable) = HttpRequestException(code_sub.gateway_https_request_unknown_error, message, cause)
    }
}
