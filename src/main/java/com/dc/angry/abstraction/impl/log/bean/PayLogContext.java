/*
 * Collects a pay step's facts through setters, and asLog then renders them with a description as
 * one JSON text. Only the tag is fixed at construction; the other fields may be set in any order,
 * or not at all, before asLog.
 */
package com.dc.angry.abstraction.impl.log.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * The facts of one pay step for its event: provider tag, order, trace id, error and whether the
 * payment was a sandbox one.
 */
public class PayLogContext {
    private final String tag;
    private String orderId;
    private String error;
    private String traceId;
    private boolean sandBoxPayStatue;

    public PayLogContext(String tag) {
        this.tag = tag;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSandBosPayStatue(boolean sandBoxPayStatue) {
        this.sandBoxPayStatue = sandBoxPayStatue;
    }

    /**
     * The facts and the step's description as a JSON object text.
     */
    public String asLog(String desc) {
        // The true flag makes fastjson keep insertion order, so the keys come out as tag, desc,
        // order_id, trace_id, error, sandbox_pay. Strings never set are left out by fastjson's
        // default output, while sandbox_pay is always present.
        JSONObject log = new JSONObject(true);
        log.put("tag", tag);
        log.put("desc", desc);
        log.put("order_id", orderId);
        log.put("trace_id", traceId);
        log.put("error", error);
        log.put("sandbox_pay", sandBoxPayStatue);
        return log.toJSONString();
    }
}
