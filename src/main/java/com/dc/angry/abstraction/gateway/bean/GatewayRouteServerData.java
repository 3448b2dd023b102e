/*
 * The route answer as fastjson reads it; the JSON keys are capitalized, so each field names its
 * key.
 */
package com.dc.angry.abstraction.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The body of the route answer (approute/GetRegionRouteWithProtocol2): a code, 0 for success, a
 * message and the route data.
 */
public class GatewayRouteServerData {
    @JSONField(name = "Code")
    private int code = -1;

    @JSONField(name = "Msg")
    private String msg;

    @JSONField(name = "Data")
    private GatewayRouteEntireData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public GatewayRouteEntireData getData() {
        return data;
    }

    public void setData(GatewayRouteEntireData data) {
        this.data = data;
    }

    /**
     * Excluded from serialization, so the JSON gains no extra key for this getter.
     */
    @JSONField(serialize = false)
    public boolean isRespondSuccess() {
        return code == 0;
    }
}
