/*
 * cacheCustomerInfo stores a CustomerInfo that getCachedCustomerInfo later returns.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.service.external.ICustomerService;

/**
 * Keeps the customer info the game last gave, for the customer service.
 */
public interface IGameInfoCacheService {
    ICustomerService.CustomerInfo getCachedCustomerInfo();

    void cacheCustomerInfo(ICustomerService.CustomerInfo info);
}
