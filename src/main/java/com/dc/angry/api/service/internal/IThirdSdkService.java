package com.dc.angry.api.service.internal;

/**
 * A vendor SDK held by the SDK (its API object, its config); registered by name.
 */
public interface IThirdSdkService {
}
