/*
 * Combines a T1 and a T2 into a result of type R.
 */
package com.dc.angry.base.arch.func;

/**
 * A function with two arguments.
 */
@FunctionalInterface
public interface Func2<T1, T2, R> {
    R call(T1 t1, T2 t2);
}
