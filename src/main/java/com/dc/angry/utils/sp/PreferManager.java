/*
 * Keeps key-value settings in three SharedPreferences files, reached through useDefault, useDevice
 * and useEvents. Each read picks the typed getter from the type of the default, and each write
 * picks the typed putter from the type of the value.
 */
package com.dc.angry.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.angry.utils.common.Utils;

import java.util.Set;

/**
 * The SDK's stored preferences: the default store (also reached through the static calls), the
 * device store and the events store. A value is read back as the type of the default given.
 */
public class PreferManager {

    /**
     * The file names of the three stores; a Store holds only its name and opens the file on every
     * call.
     */
    private static final Store DEFAULT = new Store("angry_default");
    private static final Store DEVICE = new Store("angry_device");
    private static final Store EVENTS = new Store("angry_events");

    public static Store useDefault() {
        return DEFAULT;
    }

    public static Store useDevice() {
        return DEVICE;
    }

    public static Store useEvents() {
        return EVENTS;
    }

    /**
     * All the static calls work on the default store.
     */
    public static <T> T get(String key, T def) {
        return DEFAULT.get(key, def);
    }

    public static void set(String key, Object value) {
        DEFAULT.set(key, value);
    }

    public static void remove(String key, Object def) {
        DEFAULT.remove(key, def);
    }

    public static class Store {
        private final String name;

        Store(String name) {
            this.name = name;
        }

        /**
         * Needs Utils.init to have run before any read or write.
         */
        private SharedPreferences preferences() {
            return Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T def) {
            SharedPreferences sp = preferences();
            // A missing key gives def even when def is null.
            if (!sp.contains(key)) {
                return def;
            }
            Object value;
            // get(key, 0) reads an int; a key stored as another type makes SharedPreferences throw
            // ClassCastException.
            if (def instanceof String) {
                value = sp.getString(key, (String) def);
            } else if (def instanceof Boolean) {
                value = sp.getBoolean(key, (Boolean) def);
            } else if (def instanceof Integer) {
                value = sp.getInt(key, (Integer) def);
            } else if (def instanceof Long) {
                value = sp.getLong(key, (Long) def);
            } else if (def instanceof Float) {
                value = sp.getFloat(key, (Float) def);
            } else {
                // A null or other default, such as a Set, returns the stored object unconverted,
                // and a wrong type shows up where the caller uses it.
                value = sp.getAll().get(key);
            }
            return (T) value;
        }

        @SuppressWarnings("unchecked")
        public void set(String key, Object value) {
            SharedPreferences.Editor editor = preferences().edit();
            // Null removes the key.
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                // The set's elements must be strings.
                editor.putStringSet(key, (Set<String>) value);
            } else {
                // Anything else is stored as its text: a Double 1.5 is stored as "1.5" and reads
                // back only with a String default.
                editor.putString(key, String.valueOf(value));
            }
            // apply updates memory at once and writes the file in the background.
            editor.apply();
        }

        /**
         * The default names the type the key was stored as; the key goes whatever it held.
         */
        public void remove(String key, Object def) {
            preferences().edit().remove(key).apply();
        }
    }
}
