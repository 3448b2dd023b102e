/*
 * Stores the host and port given at construction and one replaceable status listener. Subclasses
 * read the listener when their link comes up or goes down, and skip notifying while it is null.
 */
package com.dc.angry.abstraction.gateway.transmitter;

/**
 * A transmitter to host:port whose connect and disconnect are told to the one status listener
 * its requester set.
 */
public abstract class AbsTransmitter<T> implements ITransmitter<T> {
    private final String host;
    private final String port;
    /**
     * Volatile, so a listener set on one thread is seen by callbacks running on another.
     */
    private volatile ITransmitterStatusListener statusListener;

    public AbsTransmitter(String host, String port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    public ITransmitterStatusListener getTransmitterStatusListener() {
        return statusListener;
    }

    public void setTransmitterStatusListener(ITransmitterStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public interface ITransmitterStatusListener {
        void onConnected(ITransmitter<?> transmitter);

        void onDisconnected(ITransmitter<?> transmitter);
    }
}
