/*
 * Carries one push-connection log event, serialized to JSON for AKLogger. Each instance records
 * device id, creation time, gateway connection info and snapshots of PushService's connection
 * counters at the moment of construction.
 */
package com.dc.angry.plugin_push;

import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.utils.common.DeviceUtil;

public class PushEventBean {
    /**
     * These constants are the values assigned to connectionStatus, one per connection stage.
     */
    public static final String REQUEST_PUSH_PATH_SUCCESS = "push_api_success";
    public static final String REQUEST_PUSH_PATH_ERROR = "push_api_error";
    public static final String PUSH_CONNECT_START = "push_start";
    public static final String PUSH_CONNECT_CONTINUE = "push_connect_continue";
    public static final String PUSH_CONNECT_SUCCESS = "push_connected";
    public static final String PUSH_DISCONNECTED = "push_disconnected";
    public static final String GAME_PUSH_EVENT_LOG = "summary";
    public long connectionDuration;
    public String uuid;
    public String host;
    public String port;
    public String requestType;
    public int requestHashCode;
    /**
     * Excluded from the JSON output, so the token never reaches the logged event; startTime below
     * is excluded the same way.
     */
    @JSONField(serialize = false)
    public String jwt;
    public String connectionStatus;
    public boolean isConnected;
    public String errorMsg = "";
    /**
     * Field initializers copy the static counters once, before the constructor body runs, so later
     * increments do not change an existing bean.
     */
    public int connectedTotal = PushService.onConnectedCount;
    public int disconnectedTotal = PushService.onDisconnectedCount;
    public int initiativeDisconnectTotal = PushService.initiativeDisconnectCount;

    @JSONField(serialize = false)
    public long startTime;


    {
        // Runs before the constructor body; startTime is the creation time PushService uses to
        // measure connection duration.
        uuid = DeviceUtil.appUUId;
        startTime = System.currentTimeMillis();
    }

    /**
     * Calls getPushRequestInfo once per field; a null service or a null request info throws
     * NullPointerException.
     */
    public PushEventBean(IGameGatewayService pushRequestInfo, String j) {
        host = pushRequestInfo.getPushRequestInfo().host;
        port = pushRequestInfo.getPushRequestInfo().port;
        requestType = pushRequestInfo.getPushRequestInfo().requestType;
        requestHashCode = pushRequestInfo.getPushRequestInfo().requestHashCode;
        jwt = j;
    }



}
