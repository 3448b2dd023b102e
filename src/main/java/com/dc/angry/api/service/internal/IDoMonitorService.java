/*
 * doMonitor takes a record as a plain Object; registerBigDataLogger lets callers wait for
 * readiness through MonitorServiceListener.init.
 */
package com.dc.angry.api.service.internal;

/**
 * Stores big-data monitor records and uploads them.
 */
public interface IDoMonitorService {

    void doMonitor(Object extra);

    /**
     * The listener hears init(true) once the big-data log is ready (at once if it already is).
     */
    void registerBigDataLogger(MonitorServiceListener listener);

    interface MonitorServiceListener {
        void init(boolean isInit);
    }
}
