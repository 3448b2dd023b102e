/*
 * Abstract background-task skeleton: subclasses compute a result in o() and may override
 * onPostExecute. M sets the thread priority from O, then calls o(), and N wraps M as a FutureTask.
 * Handler x runs on the main looper and takes message what 1 carrying an a holder. It passes the
 * holder's first data item to onPostExecute and then moves state L to W.
 */
package com.sina.weibo.sdk.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class c<Params, Progress, Result> {

    static final class a<Data> {
        final c S;
        final Data[] T;

        a(c task, Data... data) {
            this.S = task;
            this.T = data;
        }
    }

    // Task states
    public static final class b {
        public static final int U;
        public static final int V;
        public static final int W;
        private static final int[] X;

        static {
            U = 1;
            V = 2;
            W = 3;
            X = new int[]{1, 2, 3};
        }

        /**
         * Returns a clone so callers cannot alter the shared state array.
         */
        public static int[] p() {
            return (int[]) X.clone();
        }

        protected b() {
        }
    }

    Params[] P;
    /**
     * Volatile because the main-thread handler writes it while other threads may read it.
     */
    volatile int L = b.U;
    /**
     * Passed to Process.setThreadPriority on the worker thread before o() runs.
     */
    int O = 5;
    // Delivers the result on the main thread and marks the task finished
    Handler x = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            a result = (a) message.obj;
            if (message.what == 1) {
                result.S.onPostExecute(result.T[0]);
                result.S.L = b.W;
                // Clearing obj drops the message's reference to the holder and its result.
                message.obj = null;
            }
        }
    };
    final d<Params, Result> M = new d<Params, Result>((byte) 0) {
        @Override
        public final Result call() {
            android.os.Process.setThreadPriority(c.this.O);
            return c.this.o();
        }
    };
    final FutureTask<Result> N = new FutureTask<Result>(M) {
    };

    protected abstract Result o();

    protected void onPostExecute(Result result) {
    }

    abstract static class d<Params, Result> implements Callable<Result> {
        Params[] Y;
        int priority = 10;

        private d() {
        }

        /**
         * The byte argument is ignored; it only delegates to the private no-arg constructor.
         */
        d(byte marker) {
            this();
        }
    }

    abstract class c_2 extends FutureTask<Result> implements Comparable<Object> {
        int priority;

        public c_2(d callable) {
            super(callable);
            // Copies the callable's priority, which defaults to 10, while ordering via Comparable
            // is left to concrete subclasses.
            this.priority = callable.priority;
        }
    }
}
