/*
 * Each operator returns a new Tasker whose task runs the upstream mTask with its own IAwait and
 * forwards to the downstream await, so values flow from the source through the operators in the
 * order they were chained. run is the single hop: it wraps the receiving await in OnceAwait, which
 * enforces the one-answer rule with an atomic flag. Errors skip map, taskMap and hookMap and
 * travel straight down until doOnError or retryWhen takes them. switchTo moves the answer onto an
 * executor.
 */
package com.dc.angry.base.task;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.arch.func.Func2;
import com.dc.angry.base.task.api.ICanceller;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds a chain of steps over an {@link ITask}.
 * <p>
 * A chain is cold: nothing runs until one of the {@code await} methods (or the await of
 * {@link #toTask()}) is called, and every await runs the whole chain again. Each await gets
 * exactly one result or one error; later calls on the same await are dropped. An exception
 * thrown by a step (a source, a map, taskMap, hookMap, doOnError or retryWhen callback) before
 * the result is given becomes the error of the chain.
 */
public class Tasker<T> {

    private final ITask<T> mTask;

    private Tasker(ITask<T> task) {
        mTask = task;
    }

    public static <T> Tasker<T> from(ITask<T> task) {
        return new Tasker<>(task);
    }

    /**
     * The task is made by {@code taskFunc} each time the chain runs.
     */
    public static <T> Tasker<T> from(Func0<ITask<T>> taskFunc) {
        // taskFunc is called inside the lambda, so each await gets a fresh task. If taskFunc
        // throws, run turns the exception into the error.
        return new Tasker<>(await -> taskFunc.call().await(await));
    }

    public static <T> Tasker<T> just(T t) {
        // t is captured once, so every run delivers the same object.
        return new Tasker<>(await -> await.onSuccess(t));
    }

    /**
     * The value is computed by {@code func} each time the chain runs.
     */
    public static <T> Tasker<T> just(Func0<T> func) {
        // Unlike just(t), func is evaluated on every await. If func throws, run reports the
        // exception through onError.
        return new Tasker<>(await -> await.onSuccess(func.call()));
    }

    /**
     * Succeeds with null.
     */
    public static <T> Tasker<T> empty() {
        return new Tasker<>(await -> await.onSuccess(null));
    }

    /**
     * Gives a bare ITask rather than a Tasker, which is the shape that taskMap, doOnError and
     * retryWhen callbacks return.
     */
    public static <T> ITask<T> success(T t) {
        return await -> await.onSuccess(t);
    }

    public static <T> ITask<T> error(Throwable e) {
        return await -> await.onError(e);
    }

    public <R> Tasker<R> map(Func1<T, R> func) {
        // The inner run guards func, so a throw from func reaches await as an error. The outer run
        // guards mTask itself.
        return new Tasker<>(await -> run(mTask, new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                run(next -> next.onSuccess(func.call(t)), await);
            }

            @Override
            public void onError(Throwable e) {
                // Upstream errors skip func and go straight down.
                await.onError(e);
            }
        }));
    }

    /**
     * Goes on with the task {@code func} makes from the value.
     */
    public <R> Tasker<R> taskMap(Func1<T, ITask<R>> func) {
        return new Tasker<>(await -> run(mTask, new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                // func's task answers next, and run wraps next in OnceAwait. A task that answers
                // twice therefore reaches await only once.
                run(next -> func.call(t).await(next), await);
            }

            @Override
            public void onError(Throwable e) {
                await.onError(e);
            }
        }));
    }

    /**
     * Hands the value and the await of the next step to {@code action}, which gives the result
     * through that await, now or later.
     */
    public <R> Tasker<R> hookMap(Action2<T, IAwait<R>> action) {
        return new Tasker<>(await -> run(mTask, new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                // action may keep next and answer it from any thread. If action throws before
                // answering, the exception becomes the error.
                run(next -> action.call(t, next), await);
            }

            @Override
            public void onError(Throwable e) {
                await.onError(e);
            }
        }));
    }

    /**
     * As {@link #hookMap(Action2)}; the hook may also register how its work is cancelled.
     * Nothing in the SDK cancels a running task, so the registered action is not kept.
     */
    public <R> Tasker<R> hookMap(Action3<T, IAwait<R>, ICanceller> action) {
        ICanceller canceller = cancel -> {
        };
        // Adapts to the two-argument hookMap and passes the same no-op canceller on every call.
        return hookMap((T t, IAwait<R> await) -> action.call(t, await, canceller));
    }

    /**
     * On an error, goes on with the task {@code func} makes from it; a value passes through.
     */
    public Tasker<T> doOnError(Func1<Throwable, ITask<T>> func) {
        return new Tasker<>(await -> run(mTask, new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                await.onSuccess(t);
            }

            @Override
            public void onError(Throwable e) {
                // A throw from func, or an error from the task it returns, becomes the chain's
                // error. There is no second recovery at this step.
                run(next -> func.call(e).await(next), await);
            }
        }));
    }

    /**
     * On an error, asks {@code func} with the error and the number of retries done so far (0 at
     * the first error). If the task it returns succeeds, the chain up to here runs again; if that
     * task fails, its error is the result.
     */
    public Tasker<T> retryWhen(Func2<Throwable, Integer, ITask<?>> func) {
        // The count starts at 0 for each await, so separate awaits retry independently.
        return new Tasker<>(await -> retry(func, 0, await));
    }

    @SuppressWarnings("unchecked")
    private void retry(Func2<Throwable, Integer, ITask<?>> func, int count, IAwait<T> await) {
        // Each attempt runs mTask again from the start, because the chain is cold.
        run(mTask, new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                await.onSuccess(t);
            }

            @Override
            public void onError(Throwable e) {
                // Only whether the returned task succeeds counts; its value is not read.
                run(next -> ((ITask<Object>) func.call(e, count)).await(next), new IAwait<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // Example: the first attempt fails and func(e,0) succeeds, so the chain
                        // runs again. The second attempt fails, func(e,1) fails with r, and await
                        // receives r.
                        retry(func, count + 1, await);
                    }

                    @Override
                    public void onError(Throwable retryError) {
                        await.onError(retryError);
                    }
                });
            }
        });
    }

    /**
     * The steps after this one, and the final await, run on {@code executor}.
     */
    public Tasker<T> runOnSubThread(Executor executor) {
        // Behaves exactly like runOnMainThread. The executor decides the thread, not the method
        // name.
        return switchTo(executor);
    }

    /**
     * The steps after this one, and the final await, run on {@code executor}.
     */
    public Tasker<T> runOnMainThread(Executor executor) {
        return switchTo(executor);
    }

    private Tasker<T> switchTo(Executor executor) {
        return new Tasker<>(await -> run(mTask, new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                // Only the answer is posted to the executor. mTask itself still runs on whichever
                // thread called await.
                executor.execute(() -> await.onSuccess(t));
            }

            @Override
            public void onError(Throwable e) {
                executor.execute(() -> await.onError(e));
            }
        }));
    }

    public ITask<T> toTask() {
        // The method reference delays the run until the returned task is awaited, and every await
        // of it runs the chain again.
        return this::await;
    }

    public void await(IAwait<T> await) {
        run(mTask, await);
    }

    public void await(Action1<T> onSuccess, Action1<Throwable> onError) {
        await(new IAwait<T>() {
            @Override
            public void onSuccess(T t) {
                onSuccess.call(t);
            }

            @Override
            public void onError(Throwable e) {
                onError.call(e);
            }
        });
    }

    /**
     * An error is dropped.
     */
    public void await(Action1<T> onSuccess) {
        await(onSuccess, e -> {
        });
    }

    /**
     * Runs the chain; the result is dropped.
     */
    public void await() {
        await(new StubAwait<>());
    }

    /**
     * Runs {@code task} for {@code await} so that the await is answered once, and an exception
     * thrown before that becomes its error. An exception thrown after the answer (by the code
     * that received it) is passed on to the caller.
     */
    private static <X> void run(ITask<X> task, IAwait<X> await) {
        // A fresh OnceAwait is made for every hop and every run, so the answered state is never
        // shared between awaits.
        OnceAwait<X> once = new OnceAwait<>(await);
        try {
            task.await(once);
        } catch (Throwable e) {
            // Once the answer has been given, onError would be dropped by the set flag, so the
            // exception is rethrown instead of lost.
            if (once.isDone()) {
                throw e;
            }
            // Example: map's func throws on the value 5 before next is answered. once is not yet
            // done, so await receives that exception through onError.
            once.onError(e);
        }
    }

    private static final class OnceAwait<X> implements IAwait<X> {
        private final IAwait<X> mAwait;
        /**
         * compareAndSet lets two threads race to answer, and exactly one of them wins.
         */
        private final AtomicBoolean mDone = new AtomicBoolean(false);

        OnceAwait(IAwait<X> await) {
            mAwait = await;
        }

        boolean isDone() {
            return mDone.get();
        }

        @Override
        public void onSuccess(X x) {
            // The flag is set before mAwait is called, so a reentrant second answer from inside
            // mAwait is dropped as well.
            if (mDone.compareAndSet(false, true)) {
                mAwait.onSuccess(x);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (mDone.compareAndSet(false, true)) {
                mAwait.onError(e);
            }
        }
    }

    /**
     * An await that does nothing; subclasses override what they need.
     */
    public static class StubAwait<T> implements IAwait<T> {
        @Override
        public void onSuccess(T t) {
        }

        @Override
        public void onError(Throwable e) {
        }
    }
}
