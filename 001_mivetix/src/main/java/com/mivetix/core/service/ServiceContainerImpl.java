/*
 * Backs the service container with a concurrent map, so services can be registered and looked up
 * from any thread.
 */
package com.mivetix.core.service;

import com.mivetix.api.service.ServiceContainer;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map from service type to the one instance registered under it; a later register replaces it.
 */
public class ServiceContainerImpl implements ServiceContainer {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> type, T service) {
        // type.cast throws ClassCastException at once if an unchecked caller passes an object of
        // another type, and a null service makes the map throw.
        services.put(type, type.cast(service));
    }

    @Override
    public <T> Optional<T> get(Class<T> type) {
        // Lookup uses the exact class as the key, so a service registered under a subtype is not
        // found here.
        return Optional.ofNullable(type.cast(services.get(type)));
    }

    @Override
    public <T> T require(Class<T> type) {
        return get(type).orElseThrow(() ->
                new IllegalStateException("No service registered for " + type.getName()));
    }
}
