/*
 * Abstract, so instances come only from subclass factories; the error mapper tests this base type,
 * not each subclass, to choose the request-failed error.
 */
package com.dc.angry.abstraction.gateway.exception;

import com.dc.angry.abstraction.abs.exception.AbsBusinessCodeException;

/**
 * A request could not travel: the link broke, timed out or was not ready. The SDK gateway queues
 * such a request and retries it once connected again.
 */
public abstract class NetworkUnavailableException extends AbsBusinessCodeException {
    protected NetworkUnavailableException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
