/*
 * Lists the events the facade fires, a wider set than IAndroidLifeCycle. Every getter of that
 * interface appears here with the same payload type, and resume, pause, restart, trim, new intent,
 * keys, configuration, saved state and window focus are added.
 */
package com.dc.angry.api.interfaces;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dc.angry.api.interfaces.AndroidLifeCycleEvent.ArgEvent;
import com.dc.angry.api.interfaces.AndroidLifeCycleEvent.Event;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.arch.tuple.Tuple3;

/**
 * The lifecycle events the SDK facade dispatches.
 */
public interface IAndroidLifeCycleDispatcher {
    ArgEvent<Bundle> getOnCreate();

    Event getOnStart();

    Event getOnResume();

    Event getOnPause();

    Event getOnStop();

    Event getOnRestart();

    Event getOnDestroy();

    Event getOnApplicationCreate();

    /**
     * The payload is the int level that the system passes to onTrimMemory.
     */
    ArgEvent<Integer> getOnTrimMemory();

    ArgEvent<Tuple3<Integer, Integer, Intent>> getOnActivityResult();

    ArgEvent<Intent> getOnNewIntent();

    /**
     * The key code and its KeyEvent travel together in a Tuple2, in the order of
     * Activity.onKeyDown's parameters, and the same holds for onKeyUp.
     */
    ArgEvent<Tuple2<Integer, KeyEvent>> getOnKeyDown();

    ArgEvent<Tuple2<Integer, KeyEvent>> getOnKeyUp();

    ArgEvent<Configuration> getOnConfigurationChanged();

    ArgEvent<Configuration> getOnApplicationConfigurationChanged();

    ArgEvent<Bundle> getOnSaveInstanceState();

    /**
     * The Boolean is the focus flag that onWindowFocusChanged receives.
     */
    ArgEvent<Boolean> getOnWindowFocusChanged();

    ArgEvent<Boolean> getOnAgreeProtocol();
}
