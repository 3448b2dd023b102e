/*
 * Offers three ways to build the same error: from a cause with a sub code and sub message, from a
 * cause alone, or from nothing.
 */
package com.dc.angry.base.ex;

/**
 * Makes the exception of one error code (the enums of the service interfaces).
 */
public interface IExFactory<E extends DcEx> {
    E create(Throwable cause, Integer subCode, String subMessage);

    E create(Throwable cause);

    E create();
}
