/*
 * Describes one injection point: where to look, given by path, type and extra, and how to inject,
 * given by the binder. Given the owning instance, the binder yields the Action1 that stores the
 * found service. A null path or extra reads back as "", the default group and name.
 */
package com.dc.angry.base.apt.meta;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func1;

/**
 * A dependency of a service: the service found under (path, type, extra) is handed to the action
 * that binder makes for the instance.
 */
public class ServiceFindingMetadata<T> {
    private final String path;
    private final Class<T> type;
    private final String extra;
    /**
     * A curried function: the first call takes the instance and the returned Action1 takes the
     * service, so one metadata object serves every instance.
     */
    private final Func1<Object, Action1<T>> binder;

    private ServiceFindingMetadata(String path, Class<T> type, String extra, Func1<Object, Action1<T>> binder) {
        this.path = path;
        this.type = type;
        this.extra = extra;
        this.binder = binder;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static <T> ServiceFindingMetadata<T> create(String path, Class<T> type, String extra, Func1<Object, Action1<T>> binder) {
        return new ServiceFindingMetadata<>(path, type, extra, binder);
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public Class<T> getType() {
        return type;
    }

    public String getExtra() {
        return extra == null ? "" : extra;
    }

    /**
     * Hands the found service (null where none is registered) to the instance.
     */
    public void bind(Object instance, Object found) {
        // type.cast lets null through and throws ClassCastException when found is not a T, so a
        // mismatched registration fails here rather than at the injected field.
        binder.call(instance).call(type.cast(found));
    }
}
