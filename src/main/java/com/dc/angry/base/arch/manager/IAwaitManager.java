/*
 * Declares the place where callers park awaits, and the two calls that release them with a value
 * or with an error.
 */
package com.dc.angry.base.arch.manager;

import com.dc.angry.base.task.IAwait;

/**
 * Holds awaits until a result is known, then hands it to them.
 */
public interface IAwaitManager<T> {

    void offer(IAwait<T> await);

    /**
     * True when no await is waiting, e.g. because a result was already given.
     */
    boolean isEmpty();

    void withSuccess(T t);

    void withError(Throwable e);
}
