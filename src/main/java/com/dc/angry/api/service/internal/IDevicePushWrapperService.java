package com.dc.angry.api.service.internal;

/**
 * Sends the device's push token to the game server on each role event.
 */
public interface IDevicePushWrapperService {
}
