/*
 * T is the type of the config that onServiceLoad receives; onServiceUnload takes no arguments.
 */
package com.dc.angry.api.service;

/**
 * A service's lifecycle, called through its Provider: load with its config, then start.
 */
public interface IServiceLifecycle<T> {
    void onServiceLoad(T config);

    void onServiceStart();

    void onServiceUnload();
}
