/*
 * Every call takes callerCls, callerFile and callerLine, so each record says where it was written
 * from. Levels run from trace to fatal; event comes in a map form and an EventBean form, and vital
 * takes a map. sendDcMonitor posts extra to httpPath and completes with a Boolean.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.base.task.ITask;

import java.util.Map;

/**
 * The SDK's log: system lines by level (kept in files), events and vital records (kept in
 * databases and uploaded), and a monitor record sent at once.
 */
public interface ILogService {

    void trace(String info, String callerCls, String callerFile, int callerLine);

    void debug(String info, String callerCls, String callerFile, int callerLine);

    void info(String info, String callerCls, String callerFile, int callerLine);

    void warn(String info, String callerCls, String callerFile, int callerLine);

    void error(String info, String callerCls, String callerFile, int callerLine);

    void fatal(String info, String callerCls, String callerFile, int callerLine);

    /**
     * The map form records named fields; use the EventBean overload when the event is a single
     * message.
     */
    void event(String eventType, String eventId, Map<String, Object> extra, String callerCls, String callerFile, int callerLine);

    void event(String eventType, String eventId, EventBean extra, String callerCls, String callerFile, int callerLine);

    void vital(String vitalType, String vitalId, Map<String, Object> extra, String callerCls, String callerFile, int callerLine);

    ITask<Boolean> sendDcMonitor(String httpPath, Map<String, ?> extra);

    /**
     * An event told as one text.
     */
    class EventBean {
        /**
         * Final and set once by the constructor.
         */
        public final String message;

        public EventBean(String message) {
            this.message = message;
        }
    }
}
