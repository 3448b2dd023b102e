/*
 * addRoleEventListener registers an Action2 that dispatchRoleEvent feeds with the int event type
 * and the Role.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.arch.action.Action2;

/**
 * The game's role events (a role logged in, was created, ...): the game posts them, services
 * listen.
 */
public interface IEventInnerService {
    void addRoleEventListener(Action2<Integer, IPayService.Role> listener);

    void dispatchRoleEvent(int eventType, IPayService.Role role);
}
