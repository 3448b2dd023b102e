/*
 * An IAwait that records a task's value or error and sets a done flag. finish pumps the main
 * looper until the callback sets done, which serves tasks whose answers need that looper; a plain
 * blocking wait would starve them.
 */
package com.dc.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;

/** The outcome of a task awaited in a test, whose vendor answers come on the main looper. */
public final class TaskResult<T> implements IAwait<T> {
    /**
     * These fields are volatile because the callback may run on another thread while waitDone
     * polls.
     */
    public volatile T value;
    public volatile Throwable error;
    public volatile boolean done;

    public static <T> TaskResult<T> start(ITask<T> task) {
        TaskResult<T> result = new TaskResult<>();
        task.await(result);
        return result;
    }

    /** Runs the main looper until the task ends (at most 5 s). */
    public static <T> TaskResult<T> finish(ITask<T> task) {
        return start(task).waitDone();
    }

    public TaskResult<T> waitDone() {
        long end = System.currentTimeMillis() + 5000;
        // The loop ends when done is set or after 5 s. On a timeout it returns silently with value
        // and error both null, so callers must check which one was set.
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    @Override
    public void onSuccess(T t) {
        value = t;
        done = true;
    }

    @Override
    public void onError(Throwable e) {
        error = e;
        done = true;
    }
}
