/*
 * Counts are raised by newCall, successCall and brokenCall. newCall stamps start_time on the first
 * call only, isExpired reports when the five-minute span has run out, and archived stamps
 * end_time.
 */
package com.dc.angry.api.bean.log;

/**
 * The network calls of a span of time (five minutes from its first call) to one host: how many
 * were made, succeeded and broke, and the time the successful ones took.
 */
public class NetworkContextLogInfo {

    private static final long SPAN_MILLIS = 5 * 60 * 1000L;

    public long start_time;

    public long end_time;

    public int call_count;

    public int success_count;

    public int broken_count;

    public long success_exhaust_time;

    private String host;

    private String port;

    public void newCall() {
        // A post-increment: the count is compared before it grows, so only the very first call
        // sets start_time.
        if (call_count++ == 0) {
            start_time = System.currentTimeMillis();
        }
    }

    public void successCall(long exhaustTime) {
        success_count++;
        success_exhaust_time += exhaustTime;
    }

    public void brokenCall() {
        broken_count++;
    }

    public boolean isExpired() {
        // Never expired before the first call. Example: with the first call at t, this is still
        // false at t + 300000 ms and turns true at t + 300001 ms.
        return call_count > 0 && System.currentTimeMillis() - start_time > SPAN_MILLIS;
    }

    public void archived() {
        end_time = System.currentTimeMillis();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
