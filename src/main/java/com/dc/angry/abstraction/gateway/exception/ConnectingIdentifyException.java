/*
 * Unchecked and without a business code, so GatewayErrorMapperManager maps it to the unknown
 * gateway error.
 */
package com.dc.angry.abstraction.gateway.exception;

/**
 * Marks a connect call that found another connect of the gateway already running.
 */
public class ConnectingIdentifyException extends RuntimeException {
    public ConnectingIdentifyException() {
        super("another gateway connect is running");
    }
}
