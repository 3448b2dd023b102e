package com.dc.angry.base.proxy;

/**
 * Hears a login service's user state change.
 */
public interface IUserStateListener {
}
