/*
 * Services reach Android through this interface: getContext, getActivity and getApplication hand
 * out the host's objects. getLifeCycle returns the subscriber view of its lifecycle and
 * getLifeCycleDispatcher the dispatcher view, and isAppInBackgroundNow reports the foreground
 * state.
 */
package com.dc.angry.api.service.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.IAndroidLifeCycleDispatcher;

/**
 * The host app as the services see it: its context, current activity and lifecycle events.
 */
public interface IAndroidService {
    Context getContext();

    Activity getActivity();

    Application getApplication();

    IAndroidLifeCycle getLifeCycle();

    IAndroidLifeCycleDispatcher getLifeCycleDispatcher();

    void initActivity(Activity activity);

    String getPackageName();

    boolean isAppInBackgroundNow();
}
