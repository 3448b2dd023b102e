/*
 * Declares internal device operations: registering or clearing an exit monitor (an interface or a
 * Boolean-returning function), region and device-id queries, client IP and retail id updates, and
 * protocol-agreement state.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.interfaces.IExitMonitor;
import com.dc.angry.base.arch.func.Func0;

public interface IDeviceInnerService {

    void registerExitMonitor(IExitMonitor monitor);

    void registerExitMonitor(Func0<Boolean> monitor);

    void unregisterExitMonitor();

    boolean isChineseMainland();

    boolean isDeviceIdFromCache();

    void updateClientIp(String clientIp);

    void setVirtualRetailId(String retailId);

    boolean careAboutExit();

    boolean provideExitUI();

    void setAgreeProtocol(boolean agree);

    boolean isAgreeProtocol();
}
