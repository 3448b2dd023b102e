/*
 * Holds the Android-side handles for the other services. The application and its context come from
 * Utils.getApp(), and the current Activity is whatever initActivity last stored. One
 * AndroidLifeCycleEvent object serves both as the lifecycle that callers subscribe to and as the
 * dispatcher that fires it. Once started, the service tracks whether the app went to the
 * background using the lifecycle's start and stop events.
 */
package com.dc.angry.inner.service.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dc.angry.api.interfaces.AndroidLifeCycleEvent;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.IAndroidLifeCycleDispatcher;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.common.Utils;

@ServiceProvider(IAndroidService.class)
class AndroidService implements IServiceLifecycle<Object>, IAndroidService {

    /**
     * Null until initActivity runs; getPackageName returns an empty string in that case.
     */
    private Activity activity;
    private final IAndroidLifeCycle lifeCycle;
    private final IAndroidLifeCycleDispatcher lifeCycleDispatcher;

    public AndroidService(){
        lifeCycle = new AndroidLifeCycleEvent();
        // This is the same object as lifeCycle, seen through its dispatcher interface, so firing
        // and subscribing act on one instance.
        lifeCycleDispatcher = (IAndroidLifeCycleDispatcher)lifeCycle;
    }

    @Override
    public void onServiceLoad(Object config) {

    }

    @Override
    public void onServiceStart() {
        getLifeCycle().getOnStart().subscribe(this::onStartActivity);
        getLifeCycle().getOnStop().subscribe(this::onStopActivity);
    }

    /**
     * Starts false and stays false until a stop event arrives; isAppInBackgroundNow only reports
     * it.
     */
    private boolean isCurrentInBackground;

    protected void onStartActivity() {
        isCurrentInBackground = false;
    }

    protected void onStopActivity() {
        isCurrentInBackground = !AppUtils.isAppForeground();
    }

    @Override
    public void onServiceUnload() {

    }

    @Override
    public Context getContext() {
        return getApplication().getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Application getApplication() {
        return Utils.getApp();
    }

    @Override
    public IAndroidLifeCycle getLifeCycle() {
        return lifeCycle;
    }

    @Override
    public IAndroidLifeCycleDispatcher getLifeCycleDispatcher() {
        return lifeCycleDispatcher;
    }

    @Override
    public void initActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getPackageName() {
        return activity == null ? "" : activity.getPackageName();
    }

    @Override
    public boolean isAppInBackgroundNow() {
        return isCurrentInBackground;
    }
}
