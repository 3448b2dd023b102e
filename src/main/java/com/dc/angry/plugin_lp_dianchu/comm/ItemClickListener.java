/*
 * Throttles list item clicks: onClick passes a click on to onItemClick only when enough time has
 * passed since the last accepted click.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list item click; clicks closer than the throttle to the last one handled are dropped.
 */
public abstract class ItemClickListener {
    private final long throttleMs;
    private long lastClick;

    public ItemClickListener(long throttleMs) {
        this.throttleMs = throttleMs;
    }

    public void onClick(ViewGroup parent, View item, Object obj, int position) {
        long now = SystemClock.elapsedRealtime();
        // lastClick of 0 means no click yet, so the first click always passes. With throttleMs
        // 500, a click at 1000 ms passes, one at 1300 ms is dropped and one at 1500 ms passes.
        if (lastClick != 0 && now - lastClick < throttleMs) {
            return;
        }
        // Only accepted clicks move the timestamp, so dropped clicks do not extend the wait.
        lastClick = now;
        onItemClick(parent, item, obj, position);
    }

    protected abstract void onItemClick(ViewGroup parent, View item, Object obj, int position);
}
