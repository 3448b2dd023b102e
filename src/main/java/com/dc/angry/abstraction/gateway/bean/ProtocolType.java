/*
 * One constant per protocol a gateway requester reports through protocol().
 */
package com.dc.angry.abstraction.gateway.bean;

/**
 * The gateway's protocols, named as the route data names them. The order is the SDK gateway's
 * degrade order.
 */
public enum ProtocolType {
    DCRPC, HTTPS, DCDN, WEBSOCKET
}
