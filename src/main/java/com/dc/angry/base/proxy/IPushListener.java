/*
 * Callback set that a push connection reports to, with each payload passed as JSON text.
 */
package com.dc.angry.base.proxy;

/**
 * Hears the push long link: connected, disconnected, and each pushed message (its info as JSON).
 */
public interface IPushListener {
    void onConnect();

    void onDisconnect();

    void onRespond(String json);
}
