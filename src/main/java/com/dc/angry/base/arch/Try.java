/*
 * Holds whatever pair it is given without checking it; INetService downloads use Try(true, null)
 * for success and Try(false, error) for failure.
 */
package com.dc.angry.base.arch;

/**
 * A result that is either a value or an error; the one that is not set is null.
 */
public class Try<V, E> {
    private final V val;
    private final E err;

    public Try(V val, E err) {
        this.val = val;
        this.err = err;
    }

    public V getVal() {
        return val;
    }

    public E getErr() {
        return err;
    }
}
