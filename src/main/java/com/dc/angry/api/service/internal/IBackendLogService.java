/*
 * Declares a backend logging sink that accepts network-failure, network-context, crash, ANR and
 * interaction records, exposes a network log detector, and lets callers register a no-argument
 * callback tied to crashes.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.bean.log.AnrLogInfo;
import com.dc.angry.api.bean.log.CrashLogInfo;
import com.dc.angry.api.bean.log.InteractionLogInfo;
import com.dc.angry.api.bean.log.NetworkContextLogInfo;
import com.dc.angry.api.bean.log.NetworkLogInfo;
import com.dc.angry.api.interfaces.log.INetworkLogDetector;
import com.dc.angry.base.arch.action.Action0;

public interface IBackendLogService {

    void dumpNetworkBroken(NetworkLogInfo networkLogInfo);

    void dumpNetworkContext(NetworkContextLogInfo logInfo);

    void dumpCrash(CrashLogInfo crashLogInfo);

    void dumpAnr(AnrLogInfo anrLogInfo);

    void dumpInteraction(InteractionLogInfo interactionLogInfo);

    INetworkLogDetector getNetworkDetector();

    void registerCrashCallback(Action0 callback);
}
