/*
 * Lazy holder built on double-checked locking. The volatile field makes the finished instance
 * visible to threads that skip the lock.
 */
package com.dc.angry.base.global;

import com.dc.angry.base.arch.func.Func0;

/**
 * Makes the instance on first use and hands out that one ever after.
 */
public class InstanceProvider<T> {
    private final Func0<T> creator;
    private volatile T instance;

    public InstanceProvider(Func0<T> creator) {
        this.creator = creator;
    }

    public T getSingleTon() {
        // If the creator returns null, the field stays null and the creator runs again on the next
        // call.
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = creator.call();
                }
            }
        }
        return instance;
    }
}
