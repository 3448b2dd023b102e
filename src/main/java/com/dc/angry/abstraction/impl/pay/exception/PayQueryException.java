/*
 * Built through create, then the fluent code and userMessage setters, each of which returns this,
 * e.g. PayQueryException.create(msg).code(3).userMessage(text). The code and user message stay
 * null until set.
 */
package com.dc.angry.abstraction.impl.pay.exception;

/**
 * A store's query for open purchases failed; carries the store's code and user message.
 */
public class PayQueryException extends RuntimeException {
    private Integer code;
    private String userMessage;

    private PayQueryException(String message) {
        super(message);
    }

    public static PayQueryException create(String message) {
        return new PayQueryException(message);
    }

    public PayQueryException code(Integer code) {
        this.code = code;
        return this;
    }

    public PayQueryException userMessage(String userMessage) {
        this.userMessage = userMessage;
        return this;
    }

    public Integer getCode() {
        return code;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
