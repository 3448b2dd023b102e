/*
 * Adds the same fixed offsets around every RecyclerView item. The constructor scales the given
 * design sizes once through UIUtils: the left and right sides by width, the top and bottom by
 * height.
 */
package com.dc.angry.plugin_lp_dianchu.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.utils.common.UIUtils;

/**
 * Space around each item of a list, given in design pixels.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public SpaceItemDecoration(int orientation, int left, int top, int right, int bottom, Context context) {
        this.left = UIUtils.getUIUtils().getWidth(left);
        this.top = UIUtils.getUIUtils().getHeight(top);
        this.right = UIUtils.getUIUtils().getWidth(right);
        this.bottom = UIUtils.getUIUtils().getHeight(bottom);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same offsets, so two neighbours in a vertical list end up bottom +
        // top apart.
        outRect.set(left, top, right, bottom);
    }
}
