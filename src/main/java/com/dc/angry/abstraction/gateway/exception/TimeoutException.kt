package com.dc.angry.abstraction.gateway.exception

/**
 * A link did not come up in time; the code says which.
 */
class TimeoutException(code: Int) : NetworkUnavailableException(code, "timeout, code: $code", null)
