/*
 * Lookups go through a container: getDefaultServiceContainer for the default group and
 * getServiceContainerWithGroup for a named one, then find by type and name, or getExtras to list
 * the names.
 */
package com.dc.angry.api.service.internal;

import java.util.List;

/**
 * Holds every registered service, by group, type and extra name.
 */
public interface IDispatcherService {

    /**
     * The services of one group (path).
     */
    interface IServiceContainer {
        /**
         * The service of type under name ("" is the default one), or null.
         */
        <T> T find(Class<T> type, String name);

        /**
         * The names every service of type stands under in this group.
         */
        List<String> getExtras(Class<?> type);
    }

    IServiceContainer getDefaultServiceContainer();

    IServiceContainer getServiceContainerWithGroup(String group);
}
