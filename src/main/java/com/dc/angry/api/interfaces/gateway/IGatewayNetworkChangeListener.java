/*
 * A pair of callbacks for a gateway link going up and down. DefaultGatewayTcpMonitor gives both
 * empty bodies, so a subclass overrides only the one it needs.
 */
package com.dc.angry.api.interfaces.gateway;

/**
 * Hears a gateway connect and disconnect.
 */
public interface IGatewayNetworkChangeListener {
    void onConnected();

    void onDisconnected();

    /**
     * A listener that overrides only what it needs.
     */
    abstract class DefaultGatewayTcpMonitor implements IGatewayNetworkChangeListener {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }
    }
}
