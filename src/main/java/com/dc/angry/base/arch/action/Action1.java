/*
 * A lambda-friendly callback that consumes one value of type T and returns nothing.
 */
package com.dc.angry.base.arch.action;

/**
 * An action with one argument.
 */
@FunctionalInterface
public interface Action1<T> {
    void call(T t);
}
