package com.dc.angry.abstraction.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One protocol endpoint of a region, read from the JSON keys Host, Port and Protocol.
 */
public class GatewayProtocolWiringData {
    @JSONField(name = "Host")
    private List<String> hosts;

    @JSONField(name = "Port")
    private String port;

    @JSONField(name = "Protocol")
    private String protocol;

    /**
     * True once hosts has had URL schemes removed. Setting a new list clears it so stripping runs
     * again.
     */
    private boolean stripHostSchema;

    private boolean localConfig = false;

    /**
     * Strips lazily, then returns a copy; a null list yields an empty list.
     */
    public List<String> getHosts() {
        stripUrlSchema();
        return new ArrayList<>(hosts == null ? Collections.emptyList() : hosts);
    }

    /**
     * Null gives an empty list without touching the flag. Otherwise the list is copied and
     * stripped at once.
     */
    public void resetHosts(List<String> hosts) {
        if (hosts == null) {
            this.hosts = new ArrayList<>();
        } else {
            this.stripHostSchema = false;
            this.hosts = new ArrayList<>(hosts);
            stripUrlSchema();
        }
    }

    public void stripUrlSchema() {
        if (!this.stripHostSchema && this.hosts != null &&
                (ProtocolType.HTTPS.name().equals(getProtocol()) || ProtocolType.DCDN.name().equals(getProtocol()))) {
            synchronized (this) {
                List<String> newHosts = new ArrayList<>();
                for (String host : this.hosts) {
                    // 去掉 host 中的 schema
                    newHosts.add(GatewayAuxiliaryFunction.INSTANCE.stripHostSchema(host));
                }
                // Replaced rather than edited, so a list passed to setHosts is never modified.
                this.hosts = newHosts;
                this.stripHostSchema = true;
            }
        }
    }

    public void setHosts(List<String> hosts) {
        this.stripHostSchema = false;
        this.hosts = hosts;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isLocalConfig() {
        return localConfig;
    }

    public void setLocalConfig(boolean localConfig) {
        this.localConfig = localConfig;
    }
}
