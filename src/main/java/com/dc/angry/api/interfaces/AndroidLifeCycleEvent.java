/*
 * One object plays both roles: each getter hands out the same Event or ArgEvent instance whether
 * the caller subscribes or dispatches. A dispatch therefore reaches exactly the actions subscribed
 * on that instance. Events are plain callback lists with no unsubscribe and no replay: an action
 * added after a dispatch sees only later dispatches, and one added twice runs twice. The arguments
 * of multi-argument callbacks travel bundled as Tuple2 or Tuple3.
 */
package com.dc.angry.api.interfaces;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.arch.tuple.Tuple3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Android lifecycle as events: services subscribe through {@link IAndroidLifeCycle}, the SDK
 * facade dispatches through {@link IAndroidLifeCycleDispatcher}. A dispatch reaches every
 * subscriber, in the order they subscribed, on the dispatching thread.
 */
public class AndroidLifeCycleEvent implements IAndroidLifeCycle, IAndroidLifeCycleDispatcher {

    /** An event with no argument. */
    public static class Event {
        /**
         * Copy-on-write, so subscribing from another thread or from inside a running dispatch is
         * allowed. The running dispatch iterates its own snapshot and does not call the new
         * action.
         */
        private final List<Action0> subscribers = new CopyOnWriteArrayList<>();

        public void subscribe(Action0 action) {
            subscribers.add(action);
        }

        public void dispatch() {
            for (Action0 action : subscribers) {
                // Actions run one after another with no catch. A throw stops this dispatch, the
                // remaining subscribers are skipped, and the exception reaches the dispatcher.
                action.call();
            }
        }
    }

    /** An event with one argument. */
    public static class ArgEvent<T> {
        private final List<Action1<T>> subscribers = new CopyOnWriteArrayList<>();

        public void subscribe(Action1<T> action) {
            subscribers.add(action);
        }

        public void dispatch(T value) {
            for (Action1<T> action : subscribers) {
                // Every subscriber gets the same value object, so a change one action makes to a
                // mutable value such as a Bundle is seen by the actions after it.
                action.call(value);
            }
        }
    }

    /**
     * All events are created once with the object and never replaced, so subscriptions made early
     * stay valid for the object's whole lifetime.
     */
    private final ArgEvent<Bundle> onCreate = new ArgEvent<>();
    private final Event onStart = new Event();
    private final Event onResume = new Event();
    private final Event onPause = new Event();
    private final Event onStop = new Event();
    private final Event onRestart = new Event();
    private final Event onDestroy = new Event();
    private final Event onApplicationCreate = new Event();
    private final ArgEvent<Integer> onTrimMemory = new ArgEvent<>();
    /**
     * Carries the activity-result values as one Tuple3 of two Integers and the result Intent.
     */
    private final ArgEvent<Tuple3<Integer, Integer, Intent>> onActivityResult = new ArgEvent<>();
    private final ArgEvent<Intent> onNewIntent = new ArgEvent<>();
    /**
     * The key code and the KeyEvent travel together as a Tuple2, and onKeyUp uses the same shape.
     */
    private final ArgEvent<Tuple2<Integer, KeyEvent>> onKeyDown = new ArgEvent<>();
    private final ArgEvent<Tuple2<Integer, KeyEvent>> onKeyUp = new ArgEvent<>();
    private final ArgEvent<Configuration> onConfigurationChanged = new ArgEvent<>();
    private final ArgEvent<Configuration> onApplicationConfigurationChanged = new ArgEvent<>();
    private final ArgEvent<Bundle> onSaveInstanceState = new ArgEvent<>();
    private final ArgEvent<Boolean> onWindowFocusChanged = new ArgEvent<>();
    private final ArgEvent<Boolean> onAgreeProtocol = new ArgEvent<>();

    @Override
    public ArgEvent<Bundle> getOnCreate() {
        return onCreate;
    }

    @Override
    public Event getOnStart() {
        return onStart;
    }

    @Override
    public Event getOnResume() {
        return onResume;
    }

    @Override
    public Event getOnPause() {
        return onPause;
    }

    @Override
    public Event getOnStop() {
        return onStop;
    }

    @Override
    public Event getOnRestart() {
        return onRestart;
    }

    @Override
    public Event getOnDestroy() {
        return onDestroy;
    }

    @Override
    public Event getOnApplicationCreate() {
        return onApplicationCreate;
    }

    @Override
    public ArgEvent<Integer> getOnTrimMemory() {
        return onTrimMemory;
    }

    @Override
    public ArgEvent<Tuple3<Integer, Integer, Intent>> getOnActivityResult() {
        return onActivityResult;
    }

    @Override
    public ArgEvent<Intent> getOnNewIntent() {
        return onNewIntent;
    }

    @Override
    public ArgEvent<Tuple2<Integer, KeyEvent>> getOnKeyDown() {
        return onKeyDown;
    }

    @Override
    public ArgEvent<Tuple2<Integer, KeyEvent>> getOnKeyUp() {
        return onKeyUp;
    }

    @Override
    public ArgEvent<Configuration> getOnConfigurationChanged() {
        return onConfigurationChanged;
    }

    @Override
    public ArgEvent<Configuration> getOnApplicationConfigurationChanged() {
        return onApplicationConfigurationChanged;
    }

    @Override
    public ArgEvent<Bundle> getOnSaveInstanceState() {
        return onSaveInstanceState;
    }

    @Override
    public ArgEvent<Boolean> getOnWindowFocusChanged() {
        return onWindowFocusChanged;
    }

    @Override
    public ArgEvent<Boolean> getOnAgreeProtocol() {
        return onAgreeProtocol;
    }
}
