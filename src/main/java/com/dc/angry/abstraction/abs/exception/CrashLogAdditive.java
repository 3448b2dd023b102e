/*
 * A process-wide holder of key-value facts. Once inject has run, the facts are written to the log
 * with every uncaught exception, and the exception is then passed on to the default handler that
 * was set before, so the usual crash path still runs.
 */
package com.dc.angry.abstraction.abs.exception;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.impl.log.AKLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Facts to add to a crash (such as the user id): once injected, an uncaught exception is logged
 * with them before the handler that was there before takes it.
 */
public class CrashLogAdditive {
    private static final CrashLogAdditive INSTANCE = new CrashLogAdditive();

    /**
     * Insertion order is kept, so the logged JSON lists facts in the order they were first put;
     * putting an existing key replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private boolean injected;

    public static CrashLogAdditive getInstance() {
        return INSTANCE;
    }

    public synchronized void putParam(String key, String value) {
        params.put(key, value);
    }

    public synchronized void inject() {
        // A second install would capture this handler as the previous one and log each crash
        // twice.
        if (injected) {
            return;
        }
        injected = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Locks the same monitor as putParam, so the map cannot change while it is being
            // serialized.
            synchronized (this) {
                AKLogger.error("crash in " + thread.getName() + ": " + throwable + " " + JSON.toJSONString(params));
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
