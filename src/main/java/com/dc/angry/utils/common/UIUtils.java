package com.dc.angry.utils.common;

import android.util.DisplayMetrics;

/**
 * Sizes of the SDK's designs (drawn 750 units wide) on this screen.
 */
public class UIUtils {

    private static final float DESIGN_WIDTH = 750f;
    private static final UIUtils INSTANCE = new UIUtils();

    public static UIUtils getUIUtils() {
        return INSTANCE;
    }

    /**
     * The pixels of a width of the design on this screen's width.
     */
    public int getWidth(int designWidth) {
        DisplayMetrics metrics = Utils.getApp().getResources().getDisplayMetrics();
        return Math.round(designWidth * metrics.widthPixels / DESIGN_WIDTH);
    }
}
