/*
 * A plain holder; stack_msg is its only field and stays null until filled.
 */
package com.dc.angry.api.bean.log;

/**
 * An ANR and its tombstone text.
 */
public class AnrLogInfo {

    public String stack_msg;
}
