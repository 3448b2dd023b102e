/*
 * Base class for the SDK's coded unchecked errors. The code is fixed at construction, and the user
 * message is the plain message. Errors from earlier attempts are collected as suppressed errors,
 * so one error can report a whole series of tries.
 */
package com.dc.angry.abstraction.abs.exception;

import com.dc.angry.base.ex.IBusinessCodeException;

import java.util.Collection;

/**
 * An unchecked error with a business code (a sub code of CONST_ERROR.code_sub). The errors of
 * earlier attempts travel with it as suppressed errors.
 */
public abstract class AbsBusinessCodeException extends RuntimeException implements IBusinessCodeException {
    private final int code;

    protected AbsBusinessCodeException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getUserMessage() {
        return getMessage();
    }

    /**
     * Null entries and this error itself are skipped.
     */
    public void addAllSuppressException(Collection<? extends Throwable> errors) {
        // A null collection adds nothing.
        if (errors == null) return;
        for (Throwable error : errors) {
            // Throwable.addSuppressed throws IllegalArgumentException for the throwable itself and
            // NullPointerException for null, so both are filtered here.
            if (error != null && error != this) {
                addSuppressed(error);
            }
        }
    }

    /**
     * This is the array getSuppressed returns, which is empty when nothing was added.
     */
    public Throwable[] takeSuppressedErrors() {
        return getSuppressed();
    }
}
