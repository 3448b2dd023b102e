/*
 * Each level method first writes one line to Android's log under the tag AKLogger. It then wraps
 * the same record as a call on ILogService and hands it to toService. toService keeps those calls
 * in one static queue behind its own lock and drains the queue in arrival order whenever a log
 * service can be found, so every record reaches the service in the order it was made. The caller
 * class, file and line go to both sinks. The short overloads pass null and 0, and line() then
 * leaves the location off.
 */
package com.dc.angry.abstraction.impl.log;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.ILogService;
import com.dc.angry.base.arch.action.Action1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * The SDK's log entry: info, warn and error lines, events and vitals. It writes to Android's log,
 * and hands each record to the log service; the records made before that is registered and ready
 * (SDK.init logs first) are kept, in order, and handed on by the first call it takes. Where the
 * service fails, Android's log alone has the record.
 */
public class AKLogger {
    private static final String TAG = "AKLogger";
    /**
     * Shared by every thread that logs and only touched inside synchronized (pending). It holds
     * calls not yet delivered, with the oldest at the head.
     */
    private static final Queue<Action1<ILogService>> pending = new ArrayDeque<>();

    public static void info(String msg) {
        info(msg, null, null, 0);
    }

    public static void info(String msg, String callerCls, String callerFile, int callerLine) {
        Log.i(TAG, line(msg, callerFile, callerLine));
        toService(s -> s.info(msg, callerCls, callerFile, callerLine));
    }

    public static void warn(String msg) {
        warn(msg, null, null, 0);
    }

    public static void warn(String msg, String callerCls, String callerFile, int callerLine) {
        Log.w(TAG, line(msg, callerFile, callerLine));
        toService(s -> s.warn(msg, callerCls, callerFile, callerLine));
    }

    public static void error(String msg) {
        error(msg, null, null, 0);
    }

    public static void error(String msg, String callerCls, String callerFile, int callerLine) {
        Log.e(TAG, line(msg, callerFile, callerLine));
        toService(s -> s.error(msg, callerCls, callerFile, callerLine));
    }

    public static void event(String eventType, String eventId, Map<String, ?> data) {
        event(eventType, eventId, data, null, null, 0);
    }

    public static void event(String eventType, String eventId, Map<String, ?> data,
                             String callerCls, String callerFile, int callerLine) {
        // The map is rendered as JSON only for Android's log; the service receives the map object
        // itself.
        Log.i(TAG, line("event " + eventType + "/" + eventId + " " + JSON.toJSONString(data), callerFile, callerLine));
        toService(s -> s.event(eventType, eventId, (Map<String, Object>) data, callerCls, callerFile, callerLine));
    }

    public static void event(String eventType, String eventId, ILogService.EventBean data,
                             String callerCls, String callerFile, int callerLine) {
        Log.i(TAG, line("event " + eventType + "/" + eventId + " " + data.message, callerFile, callerLine));
        toService(s -> s.event(eventType, eventId, data, callerCls, callerFile, callerLine));
    }

    public static void vital(String vitalType, String vitalId, Map<String, ?> data) {
        // Vitals go to Android's log at warn level and never carry a caller location; the service
        // call passes null, null and 0 as the location.
        Log.w(TAG, "vital " + vitalType + "/" + vitalId + " " + JSON.toJSONString(data));
        toService(s -> s.vital(vitalType, vitalId, (Map<String, Object>) data, null, null, 0));
    }

    private static void toService(Action1<ILogService> call) {
        // Looked up on every call, outside the lock. While it returns null, the loop below never
        // runs and the new call just waits in the queue.
        ILogService service = ServiceFinderProxy.findService(ILogService.class);
        synchronized (pending) {
            pending.add(call);
            while (service != null && !pending.isEmpty()) {
                try {
                    // The head is run before it is removed, so a call that is not ready stays
                    // first and is retried on the next record. Example: three records are queued
                    // while no service exists, then a fourth arrives with the service ready; all
                    // four run in order in this one pass.
                    pending.peek().call(service);
                } catch (kotlin.UninitializedPropertyAccessException notReady) {
                    // registered, but its loggers start only on application create
                    return;
                } catch (Throwable failed) {
                    // Android's log alone has it
                }
                // Reached both after success and after any failure other than not-ready. A failing
                // record is therefore dropped here and cannot block the records behind it.
                pending.remove();
            }
        }
    }

    private static String line(String msg, String callerFile, int callerLine) {
        return callerFile == null ? msg : msg + " (" + callerFile + ":" + callerLine + ")";
    }
}
