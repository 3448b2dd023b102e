/*
 * Keeps a list of role-event listeners and calls each one, in the order added, with the event type
 * and role given to dispatchRoleEvent.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.IEventInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each role event the game posts to every listener.
 */
@ServiceProvider(IEventInnerService.class)
public class EventInnerService implements IEventInnerService {

    /**
     * Copy-on-write, so listeners can be added from any thread, even during a dispatch, without
     * ConcurrentModificationException; adding the same listener twice makes it run twice.
     */
    private final List<Action2<Integer, IPayService.Role>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addRoleEventListener(Action2<Integer, IPayService.Role> listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchRoleEvent(int eventType, IPayService.Role role) {
        // Iterates a snapshot, so a listener added mid-dispatch waits for the next event; an
        // exception from one listener stops the rest.
        for (Action2<Integer, IPayService.Role> listener : listeners) {
            listener.call(eventType, role);
        }
    }
}
