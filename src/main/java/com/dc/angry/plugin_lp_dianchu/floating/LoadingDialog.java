/*
 * A plain Android dialog with the plugin's style and loading layout that back presses and outside
 * taps cannot close, so whoever shows it must also dismiss it.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.dc.angry.plugin_lp_dianchu.R;

/**
 * The "loading" sign shown over the game while the plugin waits for the user center.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Activity activity) {
        super(activity, R.style.MyDialog1);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView; Android throws if it comes
        // after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
    }
}
