/*
 * A functional interface for a callback with no input and no result, usable as a lambda.
 */
package com.dc.angry.base.arch.action;

/**
 * An action without arguments.
 */
@FunctionalInterface
public interface Action0 {
    void call();
}
