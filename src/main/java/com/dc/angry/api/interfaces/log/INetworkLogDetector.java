/*
 * Keys network calls by tag: start stores a NetworkLogInfo, getLogInfo reads it back, and end
 * closes that tag.
 */
package com.dc.angry.api.interfaces.log;

import com.dc.angry.api.bean.log.NetworkLogInfo;

/**
 * Times network calls by tag: start, then end.
 */
public interface INetworkLogDetector {

    void start(String tag, NetworkLogInfo logInfo);

    NetworkLogInfo getLogInfo(String tag);

    void end(String tag);
}
