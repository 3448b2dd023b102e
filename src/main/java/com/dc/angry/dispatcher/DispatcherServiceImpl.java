/*
 * onLoad works in ordered passes. Every service is registered before any findings are bound,
 * because bind looks up proxies that the earlier pass put in the containers. Findings are bound
 * before any load action runs, and start actions are left to onServiceStart, which only walks the
 * list that onLoad filled, so onLoad must run first.
 */
package com.dc.angry.dispatcher;

import android.content.Context;

import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service dispatcher: finds every generated Provider (META-INF/services), registers its
 * services by group, type and extra, injects their findings, runs their load actions with the
 * config, and later their start actions, each once per instance.
 */
public class DispatcherServiceImpl implements IDispatcherService {

    /**
     * Maps a group name to its container, created on demand. A null group maps to "", the default
     * group.
     */
    private final Map<String, Container> containers = new ConcurrentHashMap<>();
    private final List<ServiceProviderMetadata> metadataList = new ArrayList<>();
    private IConfigManager configManager;

    public void onLoad(Context context) {
        configManager = new JsonConfigManager(context);
        // Puts the dispatcher in the default group with extra "", so services can look it up like
        // any other service.
        container("").register(IDispatcherService.class, "", this);
        // Providers are found through this class's own class loader, so only providers visible to
        // that loader are loaded.
        for (IGenProvider provider : ServiceLoader.load(IGenProvider.class, getClass().getClassLoader())) {
            Collections.addAll(metadataList, provider.init());
        }
        for (ServiceProviderMetadata metadata : metadataList) {
            // A later provider with the same group, type and extra replaces the earlier proxy.
            container(metadata.getPath()).register(metadata.getServiceType(), metadata.getExtra(),
                    metadata.getServiceGetter().call());
        }
        for (ServiceProviderMetadata metadata : metadataList) {
            Object instance = metadata.getServiceGetter().call();
            if (metadata.getServiceFindings() == null) {
                continue;
            }
            for (ServiceFindingMetadata<?> finding : metadata.getServiceFindings()) {
                // find returns null when nothing is registered for that type and extra, and that
                // null is what bind receives.
                finding.bind(instance, container(finding.getPath()).find(finding.getType(), finding.getExtra()));
            }
        }
        // Identity set: when several metadata entries return the same object from their getters,
        // that object gets only one load action. Distinct objects that are equal by equals are
        // still each loaded.
        Set<Object> loaded = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServiceProviderMetadata metadata : metadataList) {
            Object instance = metadata.getServiceGetter().call();
            if (metadata.getOnLoadAction() != null && loaded.add(instance)) {
                // Load actions run after all findings are bound, so a service can already use its
                // injected dependencies here.
                metadata.getOnLoadAction().call(instance, configManager);
            }
        }
    }

    public void onServiceStart() {
        // Uses the same identity deduplication as loading, in a separate set, so a shared instance
        // is started only once.
        Set<Object> started = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServiceProviderMetadata metadata : metadataList) {
            Object instance = metadata.getServiceGetter().call();
            if (metadata.getOnStartAction() != null && started.add(instance)) {
                metadata.getOnStartAction().call(instance);
            }
        }
    }

    @Override
    public IServiceContainer getDefaultServiceContainer() {
        return container("");
    }

    @Override
    public IServiceContainer getServiceContainerWithGroup(String group) {
        return container(group);
    }

    private Container container(String group) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one container per group, even
        // when lookups run concurrently.
        return containers.computeIfAbsent(group == null ? "" : group, g -> new Container());
    }

    private static class Container implements IServiceContainer {
        // type -> extra -> proxy of the instance
        private final Map<Class<?>, Map<String, Object>> services = new ConcurrentHashMap<>();

        void register(Class<?> type, String extra, Object instance) {
            // Proxy.newProxyInstance requires type to be an interface and throws
            // IllegalArgumentException for a class. Lookups hand out this proxy, not the instance.
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new ServiceHandler(instance));
            // The per-type map keeps extras in registration order, which is the order getExtras
            // returns.
            services.computeIfAbsent(type, t -> Collections.synchronizedMap(new LinkedHashMap<>())).put(extra, proxy);
        }

        @Override
        public <T> T find(Class<T> type, String name) {
            Map<String, Object> byName = services.get(type);
            // A null name is looked up as "". An unknown type or extra gives null.
            return byName == null ? null : type.cast(byName.get(name == null ? "" : name));
        }

        @Override
        public List<String> getExtras(Class<?> type) {
            Map<String, Object> byName = services.get(type);
            // Returns a copy, so callers can change the list without touching the registry. An
            // unknown type gives an empty list, not null.
            return byName == null ? new ArrayList<>() : new ArrayList<>(byName.keySet());
        }
    }

    /**
     * Passes each call through to the instance; ServiceFinderProxy.revertService reads the
     * instance back from the field {@code base}.
     */
    private static class ServiceHandler implements InvocationHandler {
        private final Object base;

        ServiceHandler(Object base) {
            this.base = base;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                method.setAccessible(true);
                // Reflection wraps a thrown exception in InvocationTargetException. Unwrapping it
                // lets the proxy caller see the service's own exception.
                return method.invoke(base, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
