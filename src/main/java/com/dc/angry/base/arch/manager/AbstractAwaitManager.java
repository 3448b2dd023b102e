/*
 * push swaps in the new await under the lock and only then fails the old one, outside the lock, so
 * the old await's error handling runs without holding this object. withSuccess and withError take
 * the await atomically, so a result reaches a given await at most once, and a second result for it
 * finds nothing.
 */
package com.dc.angry.base.arch.manager;

import com.dc.angry.base.task.IAwait;

import java.util.concurrent.CancellationException;

/**
 * Holds the one await of the operation in progress (a login, a share) until the vendor's callback
 * gives its result. Pushing a new await ends the one still held with {@link #makeException()}.
 * A result with no await held is dropped.
 */
public abstract class AbstractAwaitManager<T> {
    private IAwait<T> mAwait;

    public void push(IAwait<T> await) {
        IAwait<T> replaced;
        synchronized (this) {
            replaced = mAwait;
            mAwait = await;
        }
        if (replaced != null) {
            // makeException is called for each replaced await, so every replaced await gets its
            // own error.
            replaced.onError(makeException());
        }
    }

    public void withSuccess(T t) {
        IAwait<T> await = take();
        if (await != null) {
            await.onSuccess(t);
        }
    }

    public void withError(Throwable e) {
        IAwait<T> await = take();
        if (await != null) {
            await.onError(e);
        }
    }

    /**
     * The error given to an await that a newer one replaced.
     */
    public Throwable makeException() {
        // Public and not final, so a subclass can override it to give its own error.
        return new CancellationException("replaced by a newer await");
    }

    /**
     * Clearing the field as it is read means a late or duplicate callback gets null and is
     * ignored.
     */
    private synchronized IAwait<T> take() {
        IAwait<T> await = mAwait;
        mAwait = null;
        return await;
    }
}
