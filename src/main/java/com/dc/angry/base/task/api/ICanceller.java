/*
 * Callback into which a hook passes its cancel routine. Its single method makes it
 * lambda-compatible.
 */
package com.dc.angry.base.task.api;

import com.dc.angry.base.arch.action.Action0;

/**
 * Given to a three-argument {@code Tasker.hookMap} so the hook can register how its work is
 * cancelled.
 */
@FunctionalInterface
public interface ICanceller {
    void action(Action0 cancel);
}
