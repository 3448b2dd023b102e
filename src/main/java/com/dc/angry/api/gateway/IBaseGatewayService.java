/*
 * Declares the request, answer, region and error types both gateways share. A caller fills a
 * GatewayRequestInfo, sends it through distributeWithConvert, and gets the raw answer paired with
 * a value of the requested type. Failures are expressed as GatewayEx built by GatewayExFactory.
 * Each carries a main code from CONST_ERROR plus an optional sub code and sub message.
 */
package com.dc.angry.api.gateway;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the SDK's gateway and the game's gateway have in common: requests, answers, regions and
 * their errors.
 */
public interface IBaseGatewayService {

    <T> ITask<Tuple2<GatewayRespondInfo, T>> distributeWithConvert(GatewayRequestInfo request, Class<T> type);

    void registerGatewayMonitor(IGatewayNetworkChangeListener listener);

    void unregisterGatewayMonitor(IGatewayNetworkChangeListener listener);

    boolean isGatewayPrepared();

    int getLogicalRegionId();

    boolean isGame();

    ITask<kotlin.Unit> checkGatewayConnection();

    String getGwKey();

    String getGwSecret();

    /**
     * A request: the service and path it goes to, its header and body.
     */
    class GatewayRequestInfo {
        /**
         * servicePath is non-null by default and the header map already exists, so a caller can
         * put headers straight in.
         */
        public String servicePath = "";
        public String httpPath;
        public Map<String, String> header = new HashMap<>();
        public boolean isOneWay;
        /**
         * Kept as UTF-8 bytes: setBody converts on the way in and getBody converts back on the way
         * out.
         */
        private byte[] body;

        public void setBody(String body) {
            // Null clears the body. Example: setBody("é") stores two bytes, and getBody returns
            // "é" again.
            this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Empty when no body was set (a health check's), so it can still be signed and sent.
         */
        @JSONField(serialize = false)
        public byte[] getBodyByte() {
            // The serialize = false above keeps this byte view out of fastjson output, so the text
            // view from getBody is the one serialized.
            return body == null ? new byte[0] : body;
        }

        public String getBody() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * An answer: its header and body.
     */
    class GatewayRespondInfo {
        public Map<String, String> header = new HashMap<>();
        public String body;
    }

    /**
     * A region of the gateway, by name and id.
     */
    class RegionInfo {
        public String regionName;
        public int regionId;

        @JSONCreator
        public RegionInfo(@JSONField(name = "regionName") String regionName, @JSONField(name = "regionId") int regionId) {
            this.regionName = regionName;
            this.regionId = regionId;
        }
    }

    /**
     * Where a requester is connected.
     */
    class RequesterInfo {
        public String host;
        public String port;
        public int requestHashCode;
        public String requestType;
    }

    /**
     * Each constant pairs a main code from CONST_ERROR with its fixed message, and every create
     * builds a GatewayEx from that pair.
     */
    enum GatewayExFactory implements IExFactory<GatewayEx> {
        GATEWAY_PARAM_ERROR(CONST_ERROR.code_main.gateway_param_error, "网关请求参数错误"),
        GATEWAY_CONNECT_FAILED(CONST_ERROR.code_main.gateway_connect_failed, "网关连接失败"),
        GATEWAY_REQUEST_FAILED(CONST_ERROR.code_main.gateway_request_failed, "网关请求失败"),
        GATEWAY_RESPOND_ERROR(CONST_ERROR.code_main.gateway_respond_error, "网关返回了失败的结果"),
        GATEWAY_SDK_ERROR(CONST_ERROR.code_main.gateway_sdk_error, "网关SDK内部错误"),
        GATEWAY_UNKNOWN(CONST_ERROR.code_main.gateway_unknown_error, "网关发生了未知异常");

        private final int code;
        private final String message;

        GatewayExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public GatewayEx create(Throwable cause, Integer subCode, String subMessage) {
            return new GatewayEx(message, code, cause, subCode, subMessage);
        }

        @Override
        public GatewayEx create(Throwable cause) {
            // Takes the sub message from the cause through DcEx.extractSubMessage and leaves the
            // sub code null.
            return create(cause, null, DcEx.extractSubMessage(cause));
        }

        @Override
        public GatewayEx create() {
            // Delegates with a null cause, so the result depends only on the constant and on what
            // extractSubMessage gives for null.
            return create(null);
        }
    }

    class GatewayEx extends DcEx {
        /**
         * Private, so instances come only from GatewayExFactory inside this interface.
         */
        private GatewayEx(String message, int code, Throwable cause, Integer subCode, String subMessage) {
            super(message, code, cause, subCode, subMessage);
        }
    }
}
