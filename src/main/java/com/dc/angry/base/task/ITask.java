/*
 * Has a single method, so a lambda that takes the await can serve as a task.
 */
package com.dc.angry.base.task;

/**
 * A piece of work that gives one result, or one error, to the await passed in. Nothing runs
 * before {@link #await(IAwait)} is called.
 */
@FunctionalInterface
public interface ITask<T> {
    void await(IAwait<T> await);
}
