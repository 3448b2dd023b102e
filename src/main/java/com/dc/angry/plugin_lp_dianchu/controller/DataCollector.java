/*
 * Holds no state; report only calls DianchuSdk's flushLogs.
 */
package com.dc.angry.plugin_lp_dianchu.controller;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;

/**
 * Reports what the plugin recorded of a flow once its result reached the game.
 */
public class DataCollector {
    public void report() {
        DianchuSdk.getInstance().flushLogs();
    }
}
