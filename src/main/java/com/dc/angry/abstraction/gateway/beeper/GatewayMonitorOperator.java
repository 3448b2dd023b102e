/*
 * Passes a gateway's connect and disconnect events on to its listeners. The copy-on-write list
 * lets listeners be added or removed from other threads, or during a callback, without disturbing
 * a loop already in progress.
 */
package com.dc.angry.abstraction.gateway.beeper;

import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of a gateway's connection; each connect and disconnect is told to all of them.
 */
public class GatewayMonitorOperator {
    private final CopyOnWriteArrayList<IGatewayNetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void add(IGatewayNetworkChangeListener listener) {
        // Null and repeated listeners are ignored, so each listener hears each event once.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void remove(IGatewayNetworkChangeListener listener) {
        listeners.remove(listener);
    }

    public void connected() {
        for (IGatewayNetworkChangeListener listener : listeners) {
            listener.onConnected();
        }
    }

    public void disConnected() {
        for (IGatewayNetworkChangeListener listener : listeners) {
            listener.onDisconnected();
        }
    }
}
