/*
 * An immutable host and port pair; the port is kept as text, as WiringInfo also records it.
 */
package com.dc.angry.abstraction.gateway.bean;

/**
 * The host and port a wiring selector chose.
 */
public class RouteWiringData {
    private final String host;
    private final String port;

    public RouteWiringData(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
