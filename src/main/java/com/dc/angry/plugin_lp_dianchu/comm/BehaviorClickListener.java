/*
 * Wraps View.OnClickListener so that every click first records pageId and behaviorId through
 * BehaviorTools and then calls the subclass's onBehaviorClick.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import android.view.View;

import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;

/**
 * A click that is recorded as a behaviour of its page before it is handled.
 */
public abstract class BehaviorClickListener implements View.OnClickListener {
    private final String pageId;
    private final String behaviorId;

    public BehaviorClickListener(String pageId, String behaviorId) {
        this.pageId = pageId;
        this.behaviorId = behaviorId;
    }

    @Override
    public void onClick(View v) {
        // The click is logged before it is handled, so it is recorded even if onBehaviorClick
        // throws.
        BehaviorTools.logClick(pageId, behaviorId);
        onBehaviorClick(v);
    }

    public abstract void onBehaviorClick(View v);
}
