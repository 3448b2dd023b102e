/*
 * A composite input row inflated from view_editer_icon. The constructor reads android:hint,
 * android:inputType and android:text straight from the XML attributes, and shows the right-hand
 * TextView only when text names a resource. startCountdown disables that TextView and hands it to
 * a CountdownHandler, whose listener rewrites the seconds and later restores the saved label.
 * Detaching from the window cancels the countdown.
 */
package com.dc.angry.plugin_lp_dianchu.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.R;

import java.lang.ref.WeakReference;

/**
 * An input line: the field (android:hint, android:inputType) and, when android:text is given, a
 * button on its right (the captcha's "send"), which counts down after a send.
 */
public class EditerIconView extends LinearLayout {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final EditText editText;
    private final TextView rightTv;
    private final CharSequence rightText;
    private CountdownHandler countdown;

    public EditerIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_editer_icon, this);
        editText = findViewById(R.id.editer_edit);
        rightTv = findViewById(R.id.editer_right);
        // getAttributeResourceValue gives the default 0 for a missing attribute or a literal
        // string, so only a string-resource reference sets the hint.
        int hint = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
        if (hint != 0) {
            editText.setHint(hint);
        }
        // Without android:inputType the field takes TYPE_CLASS_TEXT.
        editText.setInputType(attrs.getAttributeIntValue(ANDROID, "inputType", InputType.TYPE_CLASS_TEXT));
        int text = attrs.getAttributeResourceValue(ANDROID, "text", 0);
        // The label is kept here so that the countdown's finished() can put it back.
        rightText = text == 0 ? "" : context.getText(text);
        rightTv.setText(rightText);
        // GONE means a row without a button reserves no space for it.
        rightTv.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
    }

    public void setEditText(String text) {
        editText.setText(text);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setEditViewCanEdit(boolean canEdit) {
        editText.setEnabled(canEdit);
    }

    public String getEdiTextString() {
        // The text is trimmed, so input made only of spaces gives the empty string.
        return editText.getText().toString().trim();
    }

    public View getRightTv() {
        return rightTv;
    }

    /** The button shows the seconds left and takes no click until they run out. */
    public void startCountdown(int seconds) {
        // Cancelling the previous countdown keeps two of them from writing the label at once.
        if (countdown != null) {
            countdown.cancel();
        }
        rightTv.setEnabled(false);
        // The starting count shows at once, because the handler's first message is due 1000 ms
        // later.
        rightTv.setText(getContext().getString(R.string.sdk_countdown, seconds));
        countdown = new CountdownHandler(seconds, new WeakReference<>(rightTv), new CountdownHandler.CountdownListener() {
            @Override
            public void finished() {
                rightTv.setEnabled(true);
                rightTv.setText(rightText);
            }

            @Override
            public void currentTime(long time) {
                rightTv.setText(getContext().getString(R.string.sdk_countdown, time));
            }
        });
        countdown.sendEmptyMessageDelayed(CountdownHandler.TIMER_WHAT, 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown from updating a view that has left the window.
        if (countdown != null) {
            countdown.cancel();
        }
    }
}
