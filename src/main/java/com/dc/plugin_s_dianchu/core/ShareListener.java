/*
 * Callbacks from the share dialog to its owner: a channel was picked, the dialog closed, or
 * permissions are needed.
 */
package com.dc.plugin_s_dianchu.core;

import java.util.List;

/**
 * What the share dialog tells its owner.
 */
public interface ShareListener {

    void onItemSelected(String shareType);

    void onCancel();

    /**
     * The dialog cannot request permissions itself, so it asks the owner and waits for the
     * callback.
     */
    void requestPermission(List<String> permissions, PermissionCallback callback);
}
