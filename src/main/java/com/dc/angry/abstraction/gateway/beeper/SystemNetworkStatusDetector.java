/*
 * A single process-wide detector registers one default-network callback on the application's
 * ConnectivityManager and keeps the last known availability in a volatile flag. Callback events go
 * through changed, which drops repeats, while recheck pushes the current state to every listener
 * whether or not it changed. Listeners registered before or after startMonitor are all told.
 * Network queries read the active NetworkInfo on each call and report no network while the
 * application is not yet set.
 */
package com.dc.angry.abstraction.gateway.beeper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dc.angry.utils.common.Utils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's default network and tells the listeners when it is lost and when it is
 * back; only changes are told.
 */
public class SystemNetworkStatusDetector {
    private static final SystemNetworkStatusDetector INSTANT = new SystemNetworkStatusDetector();

    private final CopyOnWriteArrayList<ISystemNetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The manager already watched; calling startMonitor again with the same one returns early, so
     * no second callback is registered.
     */
    private ConnectivityManager monitored;
    /**
     * Reset from the live network in startMonitor before the callback is registered, so the first
     * event is compared against the real state.
     */
    private volatile boolean available = true;

    public static SystemNetworkStatusDetector getInstant() {
        return INSTANT;
    }

    /**
     * Watches the application's connectivity, once per application.
     */
    public synchronized void startMonitor() {
        ConnectivityManager manager = connectivity();
        // With no application there is no manager and nothing is watched; a later call can try
        // again.
        if (manager == null || manager == monitored) return;
        monitored = manager;
        available = isNetworkAvailable();
        // The platform delivers these callbacks on its own thread, which is why the flag is
        // volatile and the listener list is copy-on-write.
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed(true);
            }

            @Override
            public void onLost(Network network) {
                changed(false);
            }
        });
    }

    public void registerSystemNetworkListener(ISystemNetworkChangeListener listener) {
        // A repeated listener is kept only once, and this class offers no way to remove one.
        listeners.addIfAbsent(listener);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile" and so on, or "none".
     */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) return "none";
        // Example: a network whose type name is WIFI gives wifi; Locale.US keeps the lowercasing
        // independent of the device language, and a null type name gives unknown.
        return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase(Locale.US);
    }

    /**
     * Asks the listeners to set their links up again while the network is there (the keep-alive
     * of a link that went silent); tells them it is gone otherwise.
     */
    public boolean recheck() {
        boolean now = isNetworkAvailable();
        // Storing the fresh value means a later callback reporting the same state is dropped by
        // changed.
        available = now;
        for (ISystemNetworkChangeListener listener : listeners) {
            if (now) listener.onSystemNetworkConnected();
            else listener.onSystemNetworkDisconnect();
        }
        return now;
    }

    private void changed(boolean nowAvailable) {
        // Example: two onLost events in a row tell the listeners only once, and onAvailable while
        // the flag is already true tells nothing.
        if (available == nowAvailable) return;
        available = nowAvailable;
        for (ISystemNetworkChangeListener listener : listeners) {
            if (nowAvailable) listener.onSystemNetworkConnected();
            else listener.onSystemNetworkDisconnect();
        }
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = connectivity();
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private ConnectivityManager connectivity() {
        return Utils.getApp() == null ? null : (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
