/*
 * Resolves registered services by interface or by service id and builds them by calling the
 * implementation's no-argument constructor through reflection. Both resolve methods look up a
 * registration in the shared collection and pass it to one switch on its lifetime. That switch
 * either reuses a cached instance from the singleton or scoped map, or builds a new one on every
 * call. Cached instances stay until clearScope or clearAll empties their map.
 */
package com.mivetix.core.di;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceProvider {
    private static final Logger log = LoggerFactory.getLogger(ServiceProvider.class);
    private final ServiceCollection collection;
    /**
     * Holds one instance per service id for SINGLETON and LAZY_SINGLETON registrations, kept until
     * clearAll.
     */
    private final Map<String, Object> singletons;
    private final Map<String, Object> scoped;

    public ServiceProvider(ServiceCollection collection) {
        this.collection = collection;
        this.singletons = new ConcurrentHashMap<>();
        this.scoped = new ConcurrentHashMap<>();
    }

    public <T> T resolve(Class<T> iface) {
        ServiceRegistration reg = collection.getByInterface(iface);
        if (reg == null) {
            log.warn("No registration found for: {}", iface.getName());
            return null;
        }
        // Unchecked cast: the implementation is not compared with iface here, so a mismatch shows
        // up as a ClassCastException where the caller assigns the result.
        return (T) resolveInternal(reg);
    }

    public Object resolve(String serviceId) {
        ServiceRegistration reg = collection.get(serviceId);
        if (reg == null) {
            log.warn("No registration found for: {}", serviceId);
            return null;
        }
        return resolveInternal(reg);
    }

    private Object resolveInternal(ServiceRegistration reg) {
        return switch (reg.lifetime()) {
            case SINGLETON, LAZY_SINGLETON -> {
                // computeIfAbsent stores nothing when createInstance returns null, so a failed
                // construction is tried again on the next resolve instead of being cached.
                yield singletons.computeIfAbsent(reg.serviceId(), id -> createInstance(reg));
            }
            case SCOPED -> {
                yield scoped.computeIfAbsent(reg.serviceId(), id -> createInstance(reg));
            }
            // TRANSIENT, FACTORY and POOLED each get a freshly constructed instance on every call.
            case TRANSIENT, FACTORY -> createInstance(reg);
            case POOLED -> createInstance(reg);
        };
    }

    private Object createInstance(ServiceRegistration reg) {
        try {
            Object instance = reg.implementation().getDeclaredConstructor().newInstance();
            log.debug("Created instance of: {}", reg.implementation().getName());
            return instance;
        } catch (Exception e) {
            log.error("Failed to create instance of {}: {}", reg.implementation().getName(), e.getMessage());
            // Returns null instead of throwing, so a caller of resolve sees null both for a
            // missing registration and for a failed construction.
            return null;
        }
    }

    public ServiceCollection collection() {
        return collection;
    }

    /**
     * Drops scoped instances only, so the next resolve of a SCOPED service builds a new one while
     * singletons are kept.
     */
    public void clearScope() {
        scoped.clear();
    }

    public void clearAll() {
        singletons.clear();
        scoped.clear();
    }
}
