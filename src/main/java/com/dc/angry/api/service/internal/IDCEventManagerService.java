/*
 * Offers one hook, addEventAction, with no arguments and no result.
 */
package com.dc.angry.api.service.internal;

/**
 * The SDK's internal event actions; the gateways add theirs at start.
 */
public interface IDCEventManagerService {
    void addEventAction();
}
