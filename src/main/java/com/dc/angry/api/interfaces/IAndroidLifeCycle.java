/*
 * Lists the lifecycle events a service can subscribe to. Event carries no data, and ArgEvent<T>
 * carries one value of type T, such as the Bundle of onCreate.
 */
package com.dc.angry.api.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.dc.angry.api.interfaces.AndroidLifeCycleEvent.ArgEvent;
import com.dc.angry.api.interfaces.AndroidLifeCycleEvent.Event;
import com.dc.angry.base.arch.tuple.Tuple3;

/**
 * The lifecycle events services subscribe to.
 */
public interface IAndroidLifeCycle {
    ArgEvent<Bundle> getOnCreate();

    Event getOnStart();

    Event getOnStop();

    Event getOnDestroy();

    Event getOnApplicationCreate();

    /**
     * The result arrives as one Tuple3 of request code, result code and data Intent, in the order
     * Activity.onActivityResult receives them.
     */
    ArgEvent<Tuple3<Integer, Integer, Intent>> getOnActivityResult();

    ArgEvent<Boolean> getOnAgreeProtocol();
}
