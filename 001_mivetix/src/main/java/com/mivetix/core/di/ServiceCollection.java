package com.mivetix.core.di;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registrations a ServiceProvider resolves, by service id and by interface. Adding one under
 * an id or interface already taken replaces the earlier one.
 */
public class ServiceCollection {

    private final Map<String, ServiceRegistration> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, ServiceRegistration> byInterface = new ConcurrentHashMap<>();

    public void add(ServiceRegistration registration) {
        byId.put(registration.serviceId(), registration);
        byInterface.put(registration.serviceInterface(), registration);
    }

    public ServiceRegistration get(String serviceId) {
        return byId.get(serviceId);
    }

    public ServiceRegistration getByInterface(Class<?> serviceInterface) {
        return byInterface.get(serviceInterface);
    }
}
