/*
 * A compound view that inflates its layout into itself and exposes setters for its parts; it holds
 * no account state of its own, so callers push every value in again whenever the selection
 * changes.
 */
package com.dc.angry.plugin_lp_dianchu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.R;

/**
 * The selected saved account: its type icon, a "last used" label, the account and when it last
 * logged in, and the arrow that opens the list.
 */
public class AccountView extends LinearLayout {
    private final ImageView leftIcon;
    private final TextView commLabel;
    private final TextView info;
    private final TextView time;
    private final ImageView arrow;

    public AccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this view, so the lookups below find its children; the layout
        // must define all five ids.
        inflate(context, R.layout.view_account, this);
        leftIcon = findViewById(R.id.account_left_icon);
        commLabel = findViewById(R.id.account_comm_label);
        info = findViewById(R.id.account_info);
        time = findViewById(R.id.account_time);
        arrow = findViewById(R.id.account_arrow);
    }

    public void setLeftIconRes(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setCommAccountLabel(boolean show) {
        commLabel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * This changes the arrow's image; the type icon is set through setLeftIconRes.
     */
    public void setIconRes(int resId) {
        arrow.setImageResource(resId);
    }

    public void setTimeStr(String text) {
        time.setText(text);
    }

    public void setAccountInfo(String text) {
        info.setText(text);
    }
}
