/*
 * A mutable log record. logSuccess copies the host and port from the requester's chosen
 * RouteWiringData and adds its protocol; the host and port stay null when no wiring was chosen.
 */
package com.dc.angry.abstraction.gateway.bean;

/**
 * The line a request or connect went over, as logged.
 */
public class WiringInfo {
    private String host;
    private String port;
    private ProtocolType protocolType;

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

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }
}
