package com.dc.angry.api.service.internal;

/**
 * Marks a service that holds a vendor's SDK for the other services of its plugin; registered
 * under the vendor's name.
 */
public interface IThirdSdkService {
}
