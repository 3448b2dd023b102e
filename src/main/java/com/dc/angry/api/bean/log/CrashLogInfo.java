/*
 * A plain holder with public fields; both stay null until a reporter fills them.
 */
package com.dc.angry.api.bean.log;

/**
 * A crash: where it happened (Java or native code) and its tombstone text.
 */
public class CrashLogInfo {

    public enum CrashType {
        java, so
    }

    public CrashType crash_type;

    public String stack_msg;
}
