/*
 * Runtime exception that carries a service code and, optionally, a sub code and a sub message. Its
 * constructor is protected, so instances come from subclasses.
 */
package com.dc.angry.base.ex;

/**
 * The SDK's error: a code and message of the service, and the sub code and sub message of what
 * caused it.
 */
public class DcEx extends RuntimeException implements IBusinessCodeException {
    private final int code;
    private final Integer subCode;
    private final String subMessage;

    protected DcEx(String message, int code, Throwable cause, Integer subCode, String subMessage) {
        super(message, cause);
        this.code = code;
        this.subCode = subCode;
        this.subMessage = subMessage;
    }

    /**
     * The message to pass on from a cause: a DcEx's own sub message, else the cause's message.
     */
    public static String extractSubMessage(Throwable cause) {
        if (cause == null) {
            return null;
        }
        // A DcEx cause with sub message "x" gives "x" even when its own message differs. A DcEx
        // whose sub message is null falls through to getMessage().
        if (cause instanceof DcEx && ((DcEx) cause).subMessage != null) {
            return ((DcEx) cause).subMessage;
        }
        return cause.getMessage();
    }

    @Override
    public Integer getCode() {
        return code;
    }

    /**
     * Returns the sub code, which may be null. No separate plugin field exists.
     */
    public Integer getPluginCode() {
        return subCode;
    }

    public String getSubMessage() {
        return subMessage;
    }

    @Override
    public String getUserMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        // Example: code 3, sub code null, message m and no sub message print as
        // SimpleName(3,null): m.
        return getClass().getSimpleName() + "(" + code + "," + subCode + "): " + getMessage()
                + (subMessage == null ? "" : " / " + subMessage);
    }
}
