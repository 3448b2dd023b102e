/*
 * Each long-link transport implements this; updateState moves the link between the ConnectState
 * values.
 */
package com.dc.angry.abstraction.gateway.manager;

import com.dc.angry.abstraction.gateway.bean.ConnectState;

/**
 * The state of a long link and how it is closed.
 */
public interface IConnectStateManager {
    void shutdown();

    void updateState(ConnectState state);

    ConnectState getConnectState();
}
