package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes gateway requests to the appropriate upstream services based on
 * HTTP method and exact path.
 */
public class Router {

    private static final Logger log = LoggerFactory.getLogger(Router.class);

    public record RouteTarget(String id, String method, String path, String targetService, boolean active) {}

    private final Map<String, RouteTarget> routes = new ConcurrentHashMap<>();
    private final AtomicInteger routeCounter = new AtomicInteger();

    public Router() {
        // Pre-register some known service routes
        registerRoute("GET", "/health", "health-service");
        registerRoute("GET", "/api/v1/users", "user-service");
    }

    /**
     * Registers a new route mapping an HTTP method and path to a target service.
     */
    public void registerRoute(String method, String path, String targetService) {
        if (method == null || path == null || targetService == null) {
            log.warn("Cannot register route with null parameters");
            return;
        }

        String id = "route_" + UUID.randomUUID().toString().replace("-", "");
        RouteTarget target = new RouteTarget(id, method.toUpperCase(), path, targetService, true);
        routes.put(id, target);
        routeCounter.incrementAndGet();
        log.debug("Route registered: {} {} -> {}", method, path, targetService);
    }

    /**
     * Removes a route by its unique identifier.
     */
    public void unregisterRoute(String routeId) {
        if (routeId == null) {
            return;
        }
        RouteTarget removed = routes.remove(routeId);
        if (removed != null) {
            routeCounter.decrementAndGet();
            log.debug("Route unregistered: {}", routeId);
        }
    }

    /**
     * Resolves a route for the given method and path.
     * Returns the matching RouteTarget, or null if no route is registered.
     */
    public RouteTarget resolveRoute(String method, String path) {
        if (method == null || path == null) {
            return null;
        }

        String upperMethod = method.toUpperCase();

        for (RouteTarget route : routes.values()) {
            if (route.active() && route.method().equals(upperMethod) && route.path().equals(path)) {
                return route;
            }
        }

        return null;
    }

    /**
     * Returns a snapshot of all currently registered routes.
     */
    public List<RouteTarget> getRegisteredRoutes() {
        return List.copyOf(routes.values());
    }

    /**
     * Returns the total number of registered routes.
     */
    public int routeCount() {
        return routeCounter.get();
    }

    /**
     * Returns a map of the target services of all active routes,
     * each reported as healthy.
     */
    public Map<String, Boolean> healthCheck() {
        Map<String, Boolean> result = new ConcurrentHashMap<>();
        for (RouteTarget route : routes.values()) {
            if (route.active()) {
                result.put(route.targetService(), Boolean.TRUE);
            }
        }
        return result;
    }
}
