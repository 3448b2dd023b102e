package com.dc.angry.abstraction.gateway;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.abstraction.gateway.beeper.GatewayMonitorOperator;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.api.service.internal.IPackageInnerService;

import java.util.List;

/**
 * Base for gateway services. It holds the parsed Config, the helpers subclasses use and one shared
 * connection lock.
 */
public class BaseGatewayService {
    protected final GatewayMonitorOperator monitorOperator = new GatewayMonitorOperator();
    public IPackageInnerService mPackageInnerService;
    protected Config mConfig;
    public IMigrateDataHelper mMigrateDataHelper;

    /**
     * Final, so every block that synchronizes on it uses the same monitor for the life of this
     * service.
     */
    protected final Object gatewayConnectionLock = new Object();
    public IDCEventManagerService dcEventManagerService;

    public static class Config {
        public final String gw_key;
        public final String gw_secret;
        public final Websocket_net_config ws_net_config;
        public final Tcp_net_config tcp_net_config;
        public final Http_net_config http_net_config;
        public final DCDN_net_config dcdn_net_config;

        public final boolean enable_game_retry;

        /**
         * hosts is not final, so the list can be replaced after parsing; the other fields are
         * fixed at construction.
         */
        public static class Websocket_net_config {
            public final String port;
            public List<String> hosts;
            public final int ping_timeout;
            public final int connect_timeout;
            public final int request_timeout;
            public final int resolve_timeout;

            @JSONCreator
            public Websocket_net_config(@JSONField(name = "port") String port, @JSONField(name = "hosts") List<String> hosts, @JSONField(name = "ping_timeout") int ping_timeout, @JSONField(name = "connect_timeout") int connect_timeout, @JSONField(name = "request_timeout") int request_timeout, @JSONField(name = "resolve_timeout") int resolve_timeout) {
                this.port = port;
                this.hosts = hosts;
                this.ping_timeout = ping_timeout;
                // 连接超时时间至少为 3 秒
                this.connect_timeout = Math.max(connect_timeout, 3 * 1000);
                this.request_timeout = request_timeout;
                this.resolve_timeout = resolve_timeout;
            }
        }

        public static class Tcp_net_config {
            public final String port;
            public List<String> hosts;
            public final int ping_timeout;
            public final int connect_timeout;
            public final int request_timeout;
            public final int resolve_timeout;

            @JSONCreator
            public Tcp_net_config(@JSONField(name = "port") String port, @JSONField(name = "hosts") List<String> hosts, @JSONField(name = "ping_timeout") int ping_timeout, @JSONField(name = "connect_timeout") int connect_timeout, @JSONField(name = "request_timeout") int request_timeout, @JSONField(name = "resolve_timeout") int resolve_timeout) {
                this.port = port;
                this.hosts = hosts;
                this.ping_timeout = ping_timeout;
                // 连接超时时间至少为 3 秒
                this.connect_timeout = Math.max(connect_timeout, 3 * 1000);
                this.request_timeout = request_timeout;
                this.resolve_timeout = resolve_timeout;
            }
        }

        public static class Http_net_config {
            private final String port;
            private final List<String> hosts;
            public final int http_timeout;


            @JSONCreator
            Http_net_config(@JSONField(name = "port") String port, @JSONField(name = "hosts") List<String> hosts, @JSONField(name = "http_timeout") int http_timeout) {
                this.port = port;
                this.hosts = hosts;
                this.http_timeout = http_timeout;
            }

            public String getPort() {
                return port;
            }

            public List<String> getHosts() {
                return  hosts;
            }
        }

        public static class DCDN_net_config {
            private final String port;
            private final List<String> hosts;
            public final int dcdn_timeout;


            @JSONCreator
            DCDN_net_config(@JSONField(name = "port") String port, @JSONField(name = "hosts") List<String> hosts, @JSONField(name = "dcdn_timeout") int dcdn_timeout) {
                this.port = port;
                this.hosts = hosts;
                this.dcdn_timeout = dcdn_timeout;
            }

            public String getPort() {
                return port;
            }

            public List<String> getHosts() {
                return  hosts;
            }
        }

        @JSONCreator
        public Config(@JSONField(name = "gw_key") String gw_key, @JSONField(name = "enable_game_retry") boolean enable_game_retry, @JSONField(name = "tcp_net_config") Tcp_net_config tcp_net_config, @JSONField(name = "websocket_net_config") Websocket_net_config ws_net_config, @JSONField(name = "http_net_config") Http_net_config http_net_config, @JSONField(name = "dcdn_net_config") DCDN_net_config dcdn_net_config, @JSONField(name = "gw_secret") String gw_secret) {
            this.gw_key = gw_key;
            this.gw_secret = gw_secret;
            this.http_net_config = http_net_config;
            this.ws_net_config = ws_net_config;
            this.tcp_net_config = tcp_net_config;
            this.dcdn_net_config = dcdn_net_config;
            this.enable_game_retry = enable_game_retry;
        }

    }
}
