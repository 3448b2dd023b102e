/*
 * Applies design-pixel sizes to views. Widths, horizontal margins and text sizes scale with the
 * screen's short side, and heights and vertical margins scale with the long side, each through the
 * shared UIUtils instance.
 */
package com.dc.angry.utils.common;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets sizes, margins and text sizes given in design pixels (see {@link UIUtils}); MATCH_PARENT,
 * WRAP_CONTENT and 0 (a constraint) are kept as they are.
 */
public class ViewCalculateUtil {

    public static void setTextSize(TextView view, int size) {
        // Pixel units mean the system's font scaling is not applied; a size of 30 on a 1080-pixel
        // short side gives 43.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getUIUtils().getWidth(size));
    }

    /** Margins only: top, bottom, left, right. */
    public static void setViewLayoutParam(View view, int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params without margins, or no params at all, leave the view unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            setMargins((ViewGroup.MarginLayoutParams) params, topMargin, bottomMargin, leftMargin, rightMargin);
            // Setting the params back makes the view lay out again.
            view.setLayoutParams(params);
        }
    }

    public static void setViewLayoutParam(View view, int width, int height, int topMargin, int bottomMargin,
                                          int leftMargin, int rightMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without params is left as it is.
        if (params == null) {
            return;
        }
        params.width = scale(width, true);
        params.height = scale(height, false);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            setMargins((ViewGroup.MarginLayoutParams) params, topMargin, bottomMargin, leftMargin, rightMargin);
        }
        view.setLayoutParams(params);
    }

    /**
     * Margins are scaled whatever their sign, unlike sizes.
     */
    private static void setMargins(ViewGroup.MarginLayoutParams margins, int top, int bottom, int left, int right) {
        margins.topMargin = UIUtils.getUIUtils().getHeight(top);
        margins.bottomMargin = UIUtils.getUIUtils().getHeight(bottom);
        margins.leftMargin = UIUtils.getUIUtils().getWidth(left);
        margins.rightMargin = UIUtils.getUIUtils().getWidth(right);
    }

    public static void setViewGroupLayoutParam(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width = scale(width, true);
        params.height = scale(height, false);
        view.setLayoutParams(params);
    }

    private static int scale(int size, boolean isWidth) {
        // MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are markers, not lengths, so they pass
        // through unscaled.
        if (size <= 0) {
            return size;
        }
        // scale(100, true) on a 1080-pixel short side gives 144.
        return isWidth ? UIUtils.getUIUtils().getWidth(size) : UIUtils.getUIUtils().getHeight(size);
    }
}
