/*
 * Plugs the SDK singleton into the CoronaActivity lifecycle, forwarding each callback, key event,
 * activity result and configuration change to SDK.Companion.getInstance(). Most callbacks run the
 * base implementation first and then notify the SDK. Creation and destruction are ordered around
 * the CoronaCrossAdapter binding so that it lasts for the activity's lifetime.
 */
package com.dc.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ansca.corona.CoronaActivity;
import com.dc.angry.cross.corona.CoronaCrossAdapter;
import com.dc.angry.facade.INativePreset;
import com.dc.angry.facade.PresetObject;
import com.dc.angry.facade.SDK;

public class LuaActivity extends CoronaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Binding is done before super.onCreate so a PresetObject is registered as INativePreset
        // before the base activity's own creation runs; the SDK is notified only after super has
        // finished.
        CoronaCrossAdapter.bind(INativePreset.class, new PresetObject());
        super.onCreate(savedInstanceState);
        SDK.Companion.getInstance().onCreate(this,savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDK.Companion.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDK.Companion.getInstance().onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDK.Companion.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDK.Companion.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDK.Companion.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse order: the SDK first, then the adapter binding made in
        // onCreate, and super.onDestroy last.
        SDK.Companion.getInstance().onDestroy();
        CoronaCrossAdapter.destroy();
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        SDK.Companion.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDK.Companion.getInstance().onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Whatever the SDK returns is not used here; the return value comes from the base class,
        // and onKeyUp does the same.
        SDK.Companion.getInstance().onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        SDK.Companion.getInstance().onKeyUp(keyCode, event);
        return  super.onKeyUp(keyCode,event);
    }

    @Override
    public void onBackPressed() {
        // A true result from the SDK consumes the back press and skips the default handling.
        if(SDK.Companion.getInstance().onBackPressed()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDK.Companion.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDK.Companion.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDK.Companion.getInstance().onWindowFocusChanged(hasFocus);
    }
}
