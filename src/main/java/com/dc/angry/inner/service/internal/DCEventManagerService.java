/*
 * Subscribes one observer to the notify service and logs each notification as an "android_notify"
 * event through AKLogger, with its key and a JSON object holding sender and data. The injected
 * mNotifyService must be bound before addEventAction is called.
 */
package com.dc.angry.inner.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * The SDK's event management: once started (by the first gateway to start), every notification
 * the SDK gives the game is also recorded as an event.
 */
@ServiceProvider(IDCEventManagerService.class)
public class DCEventManagerService implements IDCEventManagerService {

    INotifyService mNotifyService;
    private boolean started;

    @Override
    public synchronized void addEventAction() {
        // The started flag turns repeat calls into no-ops, so the observer is attached once; a
        // null notify service returns before started is set, so a later call can still attach.
        if (started || mNotifyService == null) {
            return;
        }
        started = true;
        mNotifyService.observe((key, sender, data) -> {
            JSONObject event = new JSONObject();
            event.put("sender", sender);
            event.put("data", data);
            AKLogger.event("android_notify", key, event);
        });
    }
}
