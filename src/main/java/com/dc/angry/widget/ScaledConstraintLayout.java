/*
 * Rescales the pixel sizes its children declare in XML through UIUtils. Each child inflated from
 * XML gets a ScaleLayoutParams, whose constructor reads the base_orientation attribute and the
 * framework sizes listed in SCALABLE_ATTRS into a ScaleValues holder. On every measure pass
 * outside the layout editor, scaleChildren walks the children and applyScale converts those stored
 * originals with scaleDimension. The results go into the child's layout params, padding, text size
 * and TextView size limits before ConstraintLayout measures. Because the originals are never
 * overwritten, repeated passes recompute the same results instead of compounding the scaling.
 */
package com.dc.angry.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dc.angry.utils.common.UIUtils;

/**
 * Constraint Layout that will handle scaling children based on scale rules.
 */
public class ScaledConstraintLayout extends ConstraintLayout {

    /**
     * Values for the base_orientation attribute. scaleDimension also accepts 3, and any other
     * value, including the -1 used when the attribute is absent, falls through to its default
     * branch.
     */
    public static final int ORIENTATION_NONE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    /**
     * Each index is the position of its attribute in SCALABLE_ATTRS, which is how TypedArray
     * numbers entries obtained from an int array, so reordering either side without the other
     * mixes up fields.
     */
    private static final int TEXT_SIZE_INDEX = 0;
    private static final int PADDING_INDEX = 1;
    private static final int PADDING_LEFT_INDEX = 2;
    private static final int PADDING_TOP_INDEX = 3;
    private static final int PADDING_RIGHT_INDEX = 4;
    private static final int PADDING_BOTTOM_INDEX = 5;
    private static final int WIDTH_INDEX = 6;
    private static final int HEIGHT_INDEX = 7;
    private static final int MARGIN_INDEX = 8;
    private static final int MARGIN_LEFT_INDEX = 9;
    private static final int MARGIN_TOP_INDEX = 10;
    private static final int MARGIN_RIGHT_INDEX = 11;
    private static final int MARGIN_BOTTOM_INDEX = 12;
    private static final int MAX_WIDTH_INDEX = 13;
    private static final int MAX_HEIGHT_INDEX = 14;
    private static final int MIN_WIDTH_INDEX = 15;
    private static final int MIN_HEIGHT_INDEX = 16;

    private static final int[] SCALABLE_ATTRS = {
            android.R.attr.textSize,
            android.R.attr.padding,
            android.R.attr.paddingLeft,
            android.R.attr.paddingTop,
            android.R.attr.paddingRight,
            android.R.attr.paddingBottom,
            android.R.attr.layout_width,
            android.R.attr.layout_height,
            android.R.attr.layout_margin,
            android.R.attr.layout_marginLeft,
            android.R.attr.layout_marginTop,
            android.R.attr.layout_marginRight,
            android.R.attr.layout_marginBottom,
            android.R.attr.maxWidth,
            android.R.attr.maxHeight,
            android.R.attr.minWidth,
            android.R.attr.minHeight
    };


    public ScaledConstraintLayout(Context context) {
        this(context, null);
    }


    public ScaledConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ScaledConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scaling runs before super.onMeasure so ConstraintLayout measures with the already scaled
        // params; in the layout editor it is skipped and the XML sizes show unchanged.
        if (!isInEditMode()) {
            scaleChildren();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void scaleChildren() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            // Children whose params are not a ScaleProvider are skipped, as are providers that
            // return null values.
            if (childParams instanceof ScaleProvider) {
                ScaleProvider scaleProvider = (ScaleProvider) childParams;
                ScaleValues scaleValues = scaleProvider.getScaleValues();
                if (scaleValues != null) {
                    applyScale(child, scaleValues);
                }
            }

        }
    }


    /**
     * 按照分辨率比例缩放指定尺寸
     *
     * @param value             原始尺寸值
     * @param baseOrientation   原始尺寸以那种方式为基准来缩放
     * @param rectangleDirectiin 认为原始尺寸是横向还是纵向
     * @return 缩放后的值
     */
    private int scaleDimension(int value, int baseOrientation, int rectangleDirectiin) {
        // Zero short-circuits to zero, so unset fields stay zero and applyScale can pass all four
        // margins or paddings even when only some are set.
        if (value == 0) {
            return 0;
        }
        // A portrait base swaps axes: a width-direction value (1) is converted with getHeight and
        // a height-direction value with getWidth. Landscape uses getWidth for both directions and
        // 3 uses getHeight for both.
        if (baseOrientation == ORIENTATION_PORTRAIT) {
            if (rectangleDirectiin == 1)//宽
                return UIUtils.getUIUtils().getHeight(value);
            else
                return UIUtils.getUIUtils().getWidth(value);
        } else if (baseOrientation == ORIENTATION_LANDSCAPE) {
            return UIUtils.getUIUtils().getWidth(value);
        } else if (baseOrientation == 3) {
            return UIUtils.getUIUtils().getHeight(value);
        } else {
            // Default branch, taken for ORIENTATION_NONE and the -1 absent value: direction 1 uses
            // getWidth and 2 uses getHeight. For example, a 100px layout_width with no
            // base_orientation becomes getWidth(100).
            if (rectangleDirectiin == 1)//宽
                return UIUtils.getUIUtils().getWidth(value);
            else
                return UIUtils.getUIUtils().getHeight(value);
        }
    }


    @SuppressLint("NewApi")
    private void applyScale(View view, ScaleValues scale) {
        int w = scale.width;
        int h = scale.height;

        // The cast assumes the ScaleProvider is a ScaleLayoutParams; any other implementation
        // would throw ClassCastException here.
        ScaleLayoutParams layoutParams = (ScaleLayoutParams) view.getLayoutParams();

        // MATCH_PARENT, WRAP_CONTENT and 0 are left untouched. The 0 case also covers values that
        // failed to read as a dimension, and it keeps a 0dp match-constraint width at 0.
        if (w != LayoutParams.MATCH_PARENT && w != LayoutParams.WRAP_CONTENT && w != 0) {
            layoutParams.width = scaleDimension(w, scale.baseOrientation, 1);
        }

        if (h != LayoutParams.MATCH_PARENT && h != LayoutParams.WRAP_CONTENT && h != 0) {
            layoutParams.height = scaleDimension(h, scale.baseOrientation, 2);
        }

        // If any margin is non-zero, all four are rewritten and a zero side scales back to zero;
        // horizontal sides use direction 1 and vertical sides direction 2.
        if (scale.leftMargin != 0 || scale.topMargin != 0 ||
                scale.rightMargin != 0 || scale.bottomMargin != 0) {

            layoutParams.leftMargin = scaleDimension(scale.leftMargin, scale.baseOrientation, 1);
            layoutParams.topMargin = scaleDimension(scale.topMargin, scale.baseOrientation, 2);
            layoutParams.rightMargin = scaleDimension(scale.rightMargin, scale.baseOrientation, 1);
            layoutParams.bottomMargin = scaleDimension(scale.bottomMargin, scale.baseOrientation, 2);
            // On API 17 and up, start and end margins are set to the scaled left and right values,
            // replacing any start or end margin from XML.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginStart(layoutParams.leftMargin);
                layoutParams.setMarginEnd(layoutParams.rightMargin);
            }
        }

        // Layout params are written back on every pass, even when no size or margin changed.
        view.setLayoutParams(layoutParams);

        // Padding follows the same all-or-nothing rule as margins and is set through setPadding
        // with the scaled left, top, right and bottom.
        if (scale.paddingLeft != 0 || scale.paddingTop != 0 ||
                scale.paddingRight != 0 || scale.paddingBottom != 0) {
            int scaleLeft = scaleDimension(scale.paddingLeft, scale.baseOrientation, 1);
            int scaleTop = scaleDimension(scale.paddingTop, scale.baseOrientation, 2);
            int scaleRight = scaleDimension(scale.paddingRight, scale.baseOrientation, 1);
            int scaleBottom = scaleDimension(scale.paddingBottom, scale.baseOrientation, 2);
            view.setPadding(scaleLeft, scaleTop, scaleRight, scaleBottom);
        }

        // Text size ignores baseOrientation, always scales with getWidth and is applied in raw
        // pixels. It only affects TextView children, as do the min and max sizes below.
        if (scale.textSize != 0) {
            if (view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getUIUtils().getWidth(
                        scale.textSize));
            }
        }

        if (scale.minWidth != 0) {
            if (view instanceof TextView) {
                ((TextView) view).setMinWidth(scaleDimension(scale.minWidth, scale.baseOrientation, 1));
            }
        }

        if (scale.minHeight != 0) {
            if (view instanceof TextView) {
                ((TextView) view).setMinHeight(scaleDimension(scale.minHeight, scale.baseOrientation, 2));
            }
        }

        if (scale.maxWidth != 0) {
            if (view instanceof TextView) {
                ((TextView) view).setMaxWidth(scaleDimension(scale.maxWidth, scale.baseOrientation, 1));
            }
        }

        if (scale.maxHeight != 0) {
            if (view instanceof TextView) {
                ((TextView) view).setMaxHeight(scaleDimension(scale.maxHeight, scale.baseOrientation, 2));
            }
        }

    }


    /**
     * Every child inflated from XML gets ScaleLayoutParams here, which is what lets scaleChildren
     * find a ScaleProvider on it.
     */
    @Override
    public ScaledConstraintLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ScaledConstraintLayout.ScaleLayoutParams(getContext(), attrs);
    }


    public interface ScaleProvider {

        ScaleValues getScaleValues();
    }


    /**
     * Holds the original pixel values read from XML; 0 means absent or unreadable and is treated
     * as "do not scale". applyScale only reads these fields and never writes them.
     */
    private static class ScaleValues {

        protected int baseOrientation = ORIENTATION_NONE;
        protected int width = 0;
        protected int height = 0;
        protected int leftMargin = 0;
        protected int topMargin = 0;
        protected int rightMargin = 0;
        protected int bottomMargin = 0;
        protected int paddingLeft = 0;
        protected int paddingTop = 0;
        protected int paddingRight = 0;
        protected int paddingBottom = 0;
        protected int maxWidth = 0;
        protected int maxHeight = 0;
        protected int minWidth = 0;
        protected int minHeight = 0;
        protected int textSize = 0;
    }



    public static class ScaleLayoutParams extends LayoutParams
            implements ScaleProvider {

        /**
         * Final and filled only in the constructor; getScaleValues returns this same instance.
         */
        private final ScaleValues values = new ScaleValues();


        public ScaleLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.DCConstraintLayout_Layout);
            // Defaults to -1 when base_orientation is not set, which scaleDimension handles like
            // ORIENTATION_NONE.
            int scaleBase = a.getInteger(R.styleable.DCConstraintLayout_Layout_base_orientation, -1);
            // Recycled before the second obtainStyledAttributes call reuses the variable.
            a.recycle();

            values.baseOrientation = scaleBase;

            a = c.obtainStyledAttributes(attrs, SCALABLE_ATTRS);

            // getIndexCount and getIndex cover only the attributes actually present, so absent
            // ones keep their zero defaults.
            final int N = a.getIndexCount();
            boolean paddingSet = false;
            boolean marginSet = false;

            for (int i = 0; i < N; i++) {
                int value;
                int index = a.getIndex(i);
                try {
                    // Values are converted to whole pixels. An entry that cannot be read as a
                    // dimension throws, and the catch skips it, leaving its field at 0.
                    value = a.getDimensionPixelOffset(index, 0);
                } catch (Exception ex) {
                    continue;
                }
                switch (index) {
                    case TEXT_SIZE_INDEX:
                        values.textSize = value;
                        break;
                    case PADDING_INDEX:
                        // paddingSet makes the all-sides padding win over side-specific padding
                        // read after it: padding=10px followed by paddingLeft=4px leaves all four
                        // at 10. A side read before padding is overwritten by it anyway.
                        paddingSet = true;
                        values.paddingLeft = values.paddingTop =
                                values.paddingRight = values.paddingBottom = value;
                        break;
                    case PADDING_LEFT_INDEX:
                        if (!paddingSet) {
                            values.paddingLeft = value;
                        }
                        break;
                    case PADDING_TOP_INDEX:
                        if (!paddingSet) {
                            values.paddingTop = value;
                        }
                        break;
                    case PADDING_RIGHT_INDEX:
                        if (!paddingSet) {
                            values.paddingRight = value;
                        }
                        break;
                    case PADDING_BOTTOM_INDEX:
                        if (!paddingSet) {
                            values.paddingBottom = value;
                        }
                        break;
                    case WIDTH_INDEX:
                        values.width = value;
                        break;
                    case HEIGHT_INDEX:
                        values.height = value;
                        break;
                    case MARGIN_INDEX:
                        // Margins follow the same rule: layout_margin overrides side-specific
                        // margins read after it and overwrites those read before it.
                        marginSet = true;
                        values.leftMargin = values.topMargin = values.rightMargin =
                                values.bottomMargin = value;
                        break;
                    case MARGIN_LEFT_INDEX:
                        if (!marginSet) {
                            values.leftMargin = value;
                        }
                        break;
                    case MARGIN_TOP_INDEX:
                        if (!marginSet) {
                            values.topMargin = value;
                        }
                        break;
                    case MARGIN_RIGHT_INDEX:
                        if (!marginSet) {
                            values.rightMargin = value;
                        }
                        break;
                    case MARGIN_BOTTOM_INDEX:
                        if (!marginSet) {
                            values.bottomMargin = value;
                        }
                        break;
                    case MAX_WIDTH_INDEX:
                        values.maxWidth = value;
                        break;
                    case MAX_HEIGHT_INDEX:
                        values.maxHeight = value;
                        break;
                    case MIN_WIDTH_INDEX:
                        values.minWidth = value;
                        break;
                    case MIN_HEIGHT_INDEX:
                        values.minHeight = value;
                        break;
                }
            }
            // Recycled once the loop is done, since values now holds everything needed afterwards.
            a.recycle();
        }


        @Override
        public ScaleValues getScaleValues() {
            return values;
        }

    }

}
