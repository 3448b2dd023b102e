/*
 * Pairs a gateway request with a requester type so the pair can serve as a hash key. Equality and
 * hash use both fields, so the same request under two requester types forms two distinct keys.
 */
package com.dc.angry.game_gateway;

import com.dc.angry.api.gateway.IBaseGatewayService;

import java.util.Objects;

/**
 * A request with the requester type it is to go by; equal when both are (a key of the retry
 * queue).
 */
class GatewayRequestInfoWrapper {
    final IBaseGatewayService.GatewayRequestInfo info;
    final String requesterType;

    GatewayRequestInfoWrapper(IBaseGatewayService.GatewayRequestInfo info, String requesterType) {
        this.info = info;
        this.requesterType = requesterType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GatewayRequestInfoWrapper)) return false;
        GatewayRequestInfoWrapper other = (GatewayRequestInfoWrapper) o;
        // Relies on GatewayRequestInfo's own equals: if that compares identity, equal wrappers
        // must hold the same info object.
        return Objects.equals(info, other.info) && Objects.equals(requesterType, other.requesterType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(info, requesterType);
    }
}
