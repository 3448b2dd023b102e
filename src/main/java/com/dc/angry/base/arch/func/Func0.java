/*
 * A supplier-style lambda type that produces an R from no input.
 */
package com.dc.angry.base.arch.func;

/**
 * A function without arguments.
 */
@FunctionalInterface
public interface Func0<R> {
    R call();
}
