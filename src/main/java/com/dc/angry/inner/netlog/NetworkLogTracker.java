/*
 * Tracks per-request network log entries by tag and ties each one to a shared context record that
 * counts calls over a period. start registers an entry, rotates the context if it has expired,
 * stamps the entry with the current context and fills the context's host and port. end finalizes
 * the entry, reports failures to the backend log service, updates the context only if the entry
 * belongs to it, and then drops the entry. Expired contexts are archived and dumped before being
 * replaced, and the backend service is looked up lazily on first need.
 */
package com.dc.angry.inner.netlog;

import android.text.TextUtils;

import com.dc.angry.api.bean.log.NetworkContextLogInfo;
import com.dc.angry.api.bean.log.NetworkLogInfo;
import com.dc.angry.api.interfaces.log.INetworkLogDetector;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IBackendLogService;

import java.util.HashMap;
import java.util.Map;

public class NetworkLogTracker implements INetworkLogDetector {
    // log brief info map.
    private Map<String, NetworkLogInfo> logInfoMap = new HashMap<>();

    /**
     * Replaced only in rotateContextIfExpired, so calls before and after a rotation report to
     * different records.
     */
    private NetworkContextLogInfo contextLogInfo = new NetworkContextLogInfo();

    private IBackendLogService backendLogService;

    @Override
    public void start(String tag, NetworkLogInfo logInfo) {
        logInfoMap.put(tag, logInfo);

        // should rotate context log.
        rotateContextIfExpired();

        logInfo.start();

        // end compares this stored hashCode with the current context's, so a call whose context
        // rotated away meanwhile is not counted against the new one.
        logInfo.setRelateContext(contextLogInfo.hashCode());
        contextLogInfo.newCall();

        // Host and port are taken from the first call that finds them empty, and later calls in
        // the same context do not overwrite them.
        if (TextUtils.isEmpty(contextLogInfo.getHost())) {
            contextLogInfo.setHost(logInfo.req_host);
        }

        if (TextUtils.isEmpty(contextLogInfo.getPort())) {
            contextLogInfo.setPort(logInfo.req_port);
        }
    }

    @Override
    public NetworkLogInfo getLogInfo(String tag) {
        return logInfoMap.get(tag);
    }

    @Override
    public void end(String tag) {
        NetworkLogInfo logInfo = logInfoMap.get(tag);
        // An unknown or already-ended tag is ignored, so calling end twice is harmless.
        if (logInfo == null) {
            return;
        }

        logInfo.end();

        if (!logInfo.isSuccess) {
            // Failures are dumped whether or not their context is still current.
            getBackendLogService().dumpNetworkBroken(logInfo);
        }

        if (logInfo.getRelateContext() == contextLogInfo.hashCode()) {
            if (logInfo.isSuccess) {
                contextLogInfo.successCall(logInfo.exhaust_time);
            } else {
                contextLogInfo.brokenCall();
            }
        }

        logInfoMap.remove(tag);
    }

    private void rotateContextIfExpired() {
        if (contextLogInfo.isExpired()) {
            contextLogInfo.archived();
            // Archived first so the dumped record is in its final state before it is discarded.
            getBackendLogService().dumpNetworkContext(contextLogInfo);

            contextLogInfo = new NetworkContextLogInfo();
        }
    }

    private IBackendLogService getBackendLogService() {
        if (backendLogService == null) {
            // Cached after the first non-null lookup; a null result is retried on the next call.
            backendLogService = ServiceFinderProxy.findService(IBackendLogService.class);
        }

        return backendLogService;
    }
}
