/*
 * A callback that takes two values of independent types, T1 then T2, with no result.
 */
package com.dc.angry.base.arch.action;

/**
 * An action with two arguments.
 */
@FunctionalInterface
public interface Action2<T1, T2> {
    void call(T1 t1, T2 t2);
}
