/*
 * start must run before end, because end measures exhaust_time in wall-clock milliseconds from the
 * startTime that start stamped.
 */
package com.dc.angry.api.bean.log;

/**
 * One network call: its host and port, whether it succeeded and how long it took (ms).
 */
public class NetworkLogInfo {

    public String req_host;

    public String req_port;

    /**
     * Stays false until the caller sets it; neither start nor end touches it.
     */
    public boolean isSuccess;

    public long exhaust_time;

    private long startTime;

    private int relateContext;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        exhaust_time = System.currentTimeMillis() - startTime;
    }

    public int getRelateContext() {
        return relateContext;
    }

    public void setRelateContext(int relateContext) {
        this.relateContext = relateContext;
    }
}
