/*
 * The two host sources; a connect's hosts come from one of them.
 */
package com.dc.angry.abstraction.gateway.bean;

/**
 * Where the hosts come from: the local config, or the route data the server sent.
 */
public enum RouteStage {
    WEB_CONFIG, APP_ROUTE
}
