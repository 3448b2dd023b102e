/*
 * Pairs a task's result with a value fixed when the call is made, so the next step gets both as
 * one Tuple2.
 */
package com.dc.angry.utils;

import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;

/**
 * Helpers over tasks.
 */
public class TaskUtil {

    /**
     * The task's result paired with a value carried along.
     */
    public static <A, B> ITask<Tuple2<A, B>> combine(ITask<A> task, B value) {
        return Tasker.from(task).map(a -> new Tuple2<>(a, value)).toTask();
    }
}
