/*
 * Fans each notification out to every registered observer, and gives out ids so an observer can be
 * removed later. No shared state exists beyond the observer map.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action3;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's notifications to the game: every observer hears each notify, with its key, sender and
 * data.
 */
@ServiceProvider(INotifyService.class)
public class NotifyService implements INotifyService {

    /**
     * Keyed by the id that observe returns. The concurrent map lets observe and remove run while
     * notify is iterating, without a ConcurrentModificationException.
     */
    private final Map<String, Action3<String, String, JSONObject>> observers = new ConcurrentHashMap<>();

    @Override
    public void notify(String key, String sender, JSONObject data) {
        for (Action3<String, String, JSONObject> observer : observers.values()) {
            // Iteration order is unspecified. An exception thrown by one observer ends the loop,
            // and the rest are not called.
            observer.call(key, sender, data);
        }
    }

    @Override
    public String observe(Action3<String, String, JSONObject> callback) {
        // A fresh random id per call, so the same callback observed twice gets two entries.
        // Removing an unknown id does nothing.
        String id = UUID.randomUUID().toString();
        observers.put(id, callback);
        return id;
    }

    @Override
    public void remove(String aopId) {
        observers.remove(aopId);
    }
}
