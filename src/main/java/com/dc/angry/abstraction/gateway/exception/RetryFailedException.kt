/*
 * Carries no cause. reject and exist differ only in sub code, and the error mapper treats both
 * like transport failures, as a request-failed GatewayEx.
 */
package com.dc.angry.abstraction.gateway.exception

import com.dc.angry.abstraction.abs.exception.AbsBusinessCodeException
import com.dc.angry.base.global.constants.CONST_ERROR.code_sub

/**
 * A request was not taken into the retry queue.
 */
class RetryFailedException private constructor(code: Int, message: String) : AbsBusinessCodeException(code, message, null) {
    companion object {
        fun reject(message: String) = RetryFailedException(code_sub.gateway_retry_reject, message)

        fun exist(message: String) = RetryFailedException(code_sub.gateway_retry_already_exist, message)
    }
}
