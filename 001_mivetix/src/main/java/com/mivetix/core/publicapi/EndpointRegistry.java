package com.mivetix.core.publicapi;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The endpoints of the public API, one per method and path; the method is matched ignoring case.
 */
public class EndpointRegistry {
    private final Map<String, ResolvedEndpoint> endpoints = new ConcurrentHashMap<>();

    public void register(String method, String path, ApiEndpoint endpoint) {
        String upper = method.toUpperCase();
        endpoints.put(upper + " " + path, new ResolvedEndpoint(upper, path, endpoint, false, null));
    }

    /** The endpoint for method and path, or null when none is registered. */
    public ResolvedEndpoint resolve(String method, String path) {
        return endpoints.get(method.toUpperCase() + " " + path);
    }

    /** Every endpoint, sorted by path and then method. */
    public List<ResolvedEndpoint> getAllEndpoints() {
        return endpoints.values().stream()
                .sorted(Comparator.comparing(ResolvedEndpoint::path).thenComparing(ResolvedEndpoint::method))
                .toList();
    }

    /** Marks every method of the path deprecated. */
    public void deprecate(String path, String migrationGuide) {
        endpoints.replaceAll((key, e) -> e.path().equals(path)
                ? new ResolvedEndpoint(e.method(), e.path(), e.endpoint(), true, migrationGuide) : e);
    }

    public int endpointCount() {
        return endpoints.size();
    }
}
