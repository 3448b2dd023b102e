/*
 * Static registry keyed by Class. Binding a type again replaces the earlier object, and destroy
 * empties the registry.
 */
package com.dc.angry.cross.corona;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bridge to the Corona (Lua) game: keeps the objects bound for the game, by their type, until
 * destroy.
 */
public class CoronaCrossAdapter {
    /**
     * ConcurrentHashMap rejects null, so a null type or a null object makes bind throw.
     */
    private static final Map<Class<?>, Object> bound = new ConcurrentHashMap<>();

    public static <T> void bind(Class<T> type, T object) {
        bound.put(type, object);
    }

    public static void destroy() {
        bound.clear();
    }
}
