/*
 * ConnectGatewayLogProcessor.logStart fills this from SystemNetworkStatusDetector when a connect
 * starts.
 */
package com.dc.angry.abstraction.gateway.bean;

/**
 * The device's network when a connect started, as logged.
 */
public class UserNetworkInfo {
    public boolean available;
    public String type;
}
