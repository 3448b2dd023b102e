/*
 * Category strings passed as the first argument of AKLogger.event, each formed by joining
 * "android_" to a category word as a compile-time constant.
 */
package com.dc.angry.abstraction.impl.log.operator;

public interface EventActionType {
    String ad = "android_" + "ad";
    String email = "android_" + "email";
    String login = "android_" + "login";
    String init = "android_" + "init";
    String net = "android_" + "net";
    String pay = "android_" + "pay";
    /**
     * The value here is "android_old_log", which differs from the field name.
     */
    String oldLog = "android_" + "old_log";
    String push = "android_" + "push";
    String launch = "android_" + "launch";

}
