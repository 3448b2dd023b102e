/*
 * Callback pair for a task's outcome. onSubscribe has an empty default, so implementers need only
 * the two result methods.
 */
package com.dc.angry.base.task;

import com.dc.angry.base.task.api.IDisposable;

/**
 * Receives the result of an {@link ITask}.
 */
public interface IAwait<T> {

    void onSuccess(T t);

    void onError(Throwable e);

    default void onSubscribe(IDisposable disposable) {
    }
}
