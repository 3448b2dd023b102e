/*
 * A title bar inflated from view_title. The constructor keeps the back view and sets the title
 * only when android:text is a string resource.
 */
package com.dc.angry.plugin_lp_dianchu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.R;

/**
 * A screen's title bar: the back button (R.id.comm_back) and the title given as android:text.
 */
public class TitleView extends FrameLayout {
    private final View back;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_title, this);
        back = findViewById(R.id.comm_back);
        int title = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (title != 0) {
            ((TextView) findViewById(R.id.comm_title)).setText(title);
        }
    }

    public void setLeftIconIsVisibility(boolean visible) {
        // INVISIBLE rather than GONE, so the hidden back button still takes its layout space.
        back.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
