package com.dc.angry.api.service.external;

/**
 * The big-data monitor of the SDK.
 */
public interface IDcMonitor {
}
