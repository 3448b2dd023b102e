/*
 * Base for requests: a subclass fills params and reports to the ResultCallback fixed at
 * construction, and it can use fromJson to turn a response body into a typed object.
 */
package com.dc.angry.plugin_lp_dianchu.base;

import com.alibaba.fastjson.JSON;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A user-center request: the parameters it sends and where its result goes.
 */
public class BaseRequest<T> {
    /**
     * This map is final but mutable, and it starts empty for each request. Subclasses put their
     * parameters into it.
     */
    protected final Map<String, Object> params = new HashMap<>();
    protected final ResultCallback<T> callback;

    public BaseRequest(ResultCallback<T> callback) {
        this.callback = callback;
    }

    /** The body parsed as type, or null when it is missing or not of that shape. */
    protected <X> X fromJson(String body, Class<X> type) {
        try {
            return JSON.parseObject(body, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
