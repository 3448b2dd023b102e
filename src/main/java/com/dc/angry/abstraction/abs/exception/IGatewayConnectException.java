package com.dc.angry.abstraction.abs.exception;

/**
 * Marks an error of connecting to a gateway.
 */
public interface IGatewayConnectException {
}
