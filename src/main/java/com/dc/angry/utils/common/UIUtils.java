/*
 * Holds the screen's short and long sides in pixels and turns design sizes into screen pixels; the
 * one instance is made on first use from the app's display metrics.
 */
package com.dc.angry.utils.common;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Scales sizes of a 750 x 1334 px design to the screen: widths by the shorter side, heights by
 * the longer one.
 */
public class UIUtils {
    private static final float DESIGN_WIDTH = 750f;
    private static final float DESIGN_HEIGHT = 1334f;
    private static UIUtils instance;
    private int shortSide;
    private int longSide;

    /**
     * Utils.init must have run before the first getUIUtils call.
     */
    private UIUtils() {
        DisplayMetrics metrics = Utils.getApp().getResources().getDisplayMetrics();
        setSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static synchronized UIUtils getUIUtils() {
        if (instance == null) {
            instance = new UIUtils();
        }
        return instance;
    }

    private void setSize(int width, int height) {
        // Sorting the sides makes results the same in portrait and landscape.
        shortSide = Math.min(width, height);
        longSide = Math.max(width, height);
    }

    /** Measures again from the activity's display (after a rotation or a resize). */
    public void resetUiUtils(Activity activity) {
        Point point = DeviceUtil.getScreenWidthAndHeightFormActivity(activity);
        setSize(point.x, point.y);
    }

    public int getWidth(int designWidth) {
        // On a 1080-pixel short side, getWidth(100) = round(100 * 1080 / 750) = 144.
        return Math.round(designWidth * shortSide / DESIGN_WIDTH);
    }

    public int getHeight(int designHeight) {
        // On a 1920-pixel long side, getHeight(100) = round(143.9) = 144.
        return Math.round(designHeight * longSide / DESIGN_HEIGHT);
    }

    public int getSystemBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the system has no such dimension, and then the height is 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
