/*
 * Single-method listener that the game implements to receive the account result code.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

/**
 * The game's listener of account results (0 logged in, 1 logged out).
 */
public interface GameCallback {
    void onResult(int type);
}
