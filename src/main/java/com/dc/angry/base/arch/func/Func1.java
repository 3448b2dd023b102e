/*
 * Maps one T to an R, for where the caller needs a result back.
 */
package com.dc.angry.base.arch.func;

/**
 * A function with one argument.
 */
@FunctionalInterface
public interface Func1<T, R> {
    R call(T t);
}
