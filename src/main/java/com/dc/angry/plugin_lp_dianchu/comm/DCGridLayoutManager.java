/*
 * A GridLayoutManager with vertical scrolling turned off; the span count is passed through
 * unchanged.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grid of the social login choices; it does not scroll (it holds at most four).
 */
public class DCGridLayoutManager extends GridLayoutManager {
    public DCGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
