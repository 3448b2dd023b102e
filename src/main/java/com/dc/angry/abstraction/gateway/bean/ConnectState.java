/*
 * The states a long link moves through, as an IConnectStateManager holds them.
 */
package com.dc.angry.abstraction.gateway.bean;

public enum ConnectState {
    IDLE, CONNECTING, CONNECTED, DISCONNECT
}
