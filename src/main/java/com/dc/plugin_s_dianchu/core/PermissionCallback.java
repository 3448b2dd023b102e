/*
 * Callback that receives whether the requested permissions were granted.
 */
package com.dc.plugin_s_dianchu.core;

public interface PermissionCallback {

    void isGranted(boolean granted);
}
