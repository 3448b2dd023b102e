package com.dc.angry.abstraction.impl.log;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * The SDK's log entry: info, warn and error lines, events and vitals. It works before the
 * dispatcher exists (SDK.init logs first) and writes to Android's log.
 */
public class AKLogger {
    private static final String TAG = "AKLogger";

    public static void info(String msg) {
        info(msg, null, null, 0);
    }

    public static void info(String msg, String callerCls, String callerFile, int callerLine) {
        Log.i(TAG, line(msg, callerFile, callerLine));
    }

    public static void warn(String msg) {
        warn(msg, null, null, 0);
    }

    public static void warn(String msg, String callerCls, String callerFile, int callerLine) {
        Log.w(TAG, line(msg, callerFile, callerLine));
    }

    public static void error(String msg) {
        error(msg, null, null, 0);
    }

    public static void error(String msg, String callerCls, String callerFile, int callerLine) {
        Log.e(TAG, line(msg, callerFile, callerLine));
    }

    public static void event(String eventType, String eventId, Map<String, ?> data) {
        event(eventType, eventId, data, null, null, 0);
    }

    public static void event(String eventType, String eventId, Map<String, ?> data,
                             String callerCls, String callerFile, int callerLine) {
        Log.i(TAG, line("event " + eventType + "/" + eventId + " " + JSON.toJSONString(data), callerFile, callerLine));
    }

    public static void vital(String vitalType, String vitalId, Map<String, ?> data) {
        Log.w(TAG, "vital " + vitalType + "/" + vitalId + " " + JSON.toJSONString(data));
    }

    private static String line(String msg, String callerFile, int callerLine) {
        return callerFile == null ? msg : msg + " (" + callerFile + ":" + callerLine + ")";
    }
}
