/*
 * Listeners are called from SystemNetworkStatusDetector's network callback or from its recheck.
 */
package com.dc.angry.abstraction.gateway.beeper;

/**
 * Hears the device's network go and come back.
 */
public interface ISystemNetworkChangeListener {
    void onSystemNetworkDisconnect();

    void onSystemNetworkConnected();
}
