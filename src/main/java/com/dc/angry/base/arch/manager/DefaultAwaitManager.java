/*
 * Collects awaits that arrive before a result and answers every one of them when withSuccess or
 * withError is called. offer, isEmpty and drain share this object's lock, so an await offered
 * after a drain is kept for the next result and is not answered by the earlier one.
 */
package com.dc.angry.base.arch.manager;

import com.dc.angry.base.task.IAwait;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every await offered. A result goes to all of them, once, and empties the queue, so the
 * first of several competing results wins.
 */
public class DefaultAwaitManager<T> implements IAwaitManager<T> {
    private final List<IAwait<T>> mAwaits = new ArrayList<>();

    @Override
    public synchronized void offer(IAwait<T> await) {
        mAwaits.add(await);
    }

    @Override
    public synchronized boolean isEmpty() {
        return mAwaits.isEmpty();
    }

    @Override
    public void withSuccess(T t) {
        // Callbacks run after the lock is released, so an await that offers itself again from
        // onSuccess does not block and simply waits for a later result.
        for (IAwait<T> await : drain()) {
            await.onSuccess(t);
        }
    }

    @Override
    public void withError(Throwable e) {
        for (IAwait<T> await : drain()) {
            await.onError(e);
        }
    }

    // Taken under the lock, delivered outside it.
    private synchronized List<IAwait<T>> drain() {
        List<IAwait<T>> awaits = new ArrayList<>(mAwaits);
        mAwaits.clear();
        return awaits;
    }
}
