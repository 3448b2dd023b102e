/*
 * Forwards a click only when at least delayMillis have passed since the previous click, using one
 * timestamp shared by every instance.
 */
package com.dc.plugin_s_dianchu.core;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    /**
     * Static, so a click on any throttled view holds back clicks on the others; -1 means there has
     * been no click yet.
     */
    private static long lastClickTime = -1;
    private long delayMillis;

    public abstract void onThrottledClick(View v);

    @Override
    public void onClick(View v) {
        if (allowClick() && isEnabled()) {
            onThrottledClick(v);
        }
    }

    /**
     *
     * @param delayMills 设置点击间隔
     */
    public ThrottledClickListener(long delayMills) {
        this.delayMillis = delayMills;
    }

    /**
     * Rejected clicks also move the timestamp. With 500 ms, taps at 0, 300 and 700 ms pass only
     * the first, since 700 is 400 ms after 300.
     */
    private boolean allowClick() {
        if (lastClickTime == -1) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (delayMillis > (currentTimeMillis - lastClickTime)) {
            lastClickTime = currentTimeMillis;
            return false;
        } else {
            lastClickTime = currentTimeMillis;
            return true;
        }
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    protected boolean isEnabled() {
        return true;
    }
}
