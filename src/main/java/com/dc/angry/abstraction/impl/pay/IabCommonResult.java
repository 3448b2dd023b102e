/*
 * An immutable holder, set once through the constructor. The constructor does not check that the
 * success and failure values agree, so readers branch on isSuccess before using obj or the code.
 * The code is an Integer and may be null.
 */
package com.dc.angry.abstraction.impl.pay;

/**
 * A store's answer to a query: success with its object, or a failure with code and messages.
 */
public class IabCommonResult {
    private final boolean success;
    private final Object obj;
    private final Integer code;
    private final String message;
    private final String userMessage;

    public IabCommonResult(boolean success, Object obj, Integer code, String message, String userMessage) {
        this.success = success;
        this.obj = obj;
        this.code = code;
        this.message = message;
        this.userMessage = userMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getObj() {
        return obj;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
