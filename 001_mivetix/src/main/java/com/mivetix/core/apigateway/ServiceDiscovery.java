package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages service registration, discovery, and health tracking for upstream services.
 */
public class ServiceDiscovery {

    private static final Logger log = LoggerFactory.getLogger(ServiceDiscovery.class);

    public record ServiceEndpoint(String name, String url, String version, boolean healthy, long registeredAt) {}

    private final Map<String, ServiceEndpoint> services = new ConcurrentHashMap<>();
    private final AtomicInteger serviceCounter = new AtomicInteger();

    public ServiceDiscovery() {
        // Pre-register known default services
        registerService("health-service", "http://localhost:8081", "1.0.0");
        registerService("user-service", "http://localhost:8082", "2.1.0");
    }

    /**
     * Registers a new service with the given name, URL, and version.
     * Returns false if the service name is already registered.
     */
    public boolean registerService(String name, String url, String version) {
        if (name == null || url == null || version == null) {
            return false;
        }
        // Service names must be unique; re-registration is rejected
        ServiceEndpoint endpoint = new ServiceEndpoint(name, url, version, true, System.currentTimeMillis());
        if (services.putIfAbsent(name, endpoint) != null) {
            return false;
        }
        serviceCounter.incrementAndGet();
        log.info("Service registered: {} at {} version {}", name, url, version);
        return true;
    }

    /**
     * Removes a service from the registry by name.
     */
    public void unregisterService(String name) {
        if (name == null) {
            return;
        }
        ServiceEndpoint removed = services.remove(name);
        if (removed != null) {
            serviceCounter.decrementAndGet();
            log.info("Service unregistered: {}", name);
        }
    }

    /**
     * Looks up a service by name.
     * Returns the ServiceEndpoint if found, or null.
     */
    public ServiceEndpoint discoverService(String name) {
        if (name == null) {
            return null;
        }
        return services.get(name);
    }

    /**
     * Returns a snapshot of all registered services.
     */
    public List<ServiceEndpoint> getAllServices() {
        return List.copyOf(services.values());
    }

    /**
     * Checks if a specific service is currently healthy.
     * Returns false if the service is not found or is unhealthy.
     */
    public boolean isServiceHealthy(String name) {
        if (name == null) {
            return false;
        }
        ServiceEndpoint endpoint = services.get(name);
        return endpoint != null && endpoint.healthy();
    }

    /**
     * Returns the total number of registered services.
     */
    public int serviceCount() {
        return serviceCounter.get();
    }
}
