/*
 * Lets other SDK services pass a language change, as a string, to the customer service.
 */
package com.dc.angry.api.service.internal;

/**
 * The customer service as the SDK's own services see it.
 */
public interface ICustomerInnerService {
    void updateLanguage(String language);
}
