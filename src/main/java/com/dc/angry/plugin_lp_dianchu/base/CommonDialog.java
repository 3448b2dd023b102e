/*
 * Base for the plugin's screens as Android dialogs. A back press either ends the whole flow
 * through DianchuSdk or steps back one screen through ProcessManager, and every dismiss runs the
 * subclass's unregister. Resources, strings and the loading indicator come from the DianchuSdk
 * singleton rather than from the dialog's context. doMonitor sends screen steps to AKLogger.
 */
package com.dc.angry.plugin_lp_dianchu.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;

/**
 * A screen of the plugin. Its views are built when it is first shown (onCreate), so the
 * subclass's fields are set by then: layout, findViews, initViews, fillPhone, initData,
 * bindListeners.
 */
public abstract class CommonDialog extends Dialog {
    protected final Context context;

    public CommonDialog(Context context) {
        this(context, R.style.MyDialog1);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws, so keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        // Touches outside the dialog do not close it. Only back or the screen's own controls leave
        // it.
        setCanceledOnTouchOutside(false);
        // findViews runs first because the later hooks work with the views it looks up.
        findViews();
        initViews();
        fillPhone();
        initData();
        bindListeners();
    }

    public abstract int getLayoutId();

    protected void findViews() {
    }

    protected void initViews() {
    }

    protected void fillPhone() {
    }

    protected void initData() {
    }

    protected void bindListeners() {
    }

    /** True when a back press leaves the whole flow; otherwise it goes back one screen. */
    public boolean interceptBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (interceptBackPressed()) {
            DianchuSdk.getInstance().exit();
        } else {
            ProcessManager.getInstance().back();
        }
    }

    public boolean handlesActivityResult() {
        return false;
    }

    public void onActivityForResult(int requestCode, int resultCode, Intent data) {
    }

    public void trackLoginMethodSelect() {
    }

    protected abstract void unregister();

    @Override
    public void dismiss() {
        super.dismiss();
        // This runs after super.dismiss, so every way of dismissing also releases what the
        // subclass registered.
        unregister();
    }

    public void loading() {
        DianchuSdk.getInstance().showLoading();
    }

    public void finishLoading() {
        DianchuSdk.getInstance().hideLoading();
    }

    public Resources getResources() {
        // Resources come from DianchuSdk, not from the context passed to the constructor.
        return DianchuSdk.getInstance().getResources();
    }

    public String getStringFromRes(int resId) {
        return DianchuSdk.getInstance().getString(resId);
    }

    /** Records a step of the screen with the SDK's event log. */
    public void doMonitor(String desc, String eventId, Object data) {
        // The event always has the keys desc and data and is always logged under "dianchu_sdk"
        // with the caller's eventId. data may be any object fastjson can serialize.
        JSONObject event = new JSONObject();
        event.put("desc", desc);
        event.put("data", data);
        AKLogger.event("dianchu_sdk", eventId, event);
    }
}
