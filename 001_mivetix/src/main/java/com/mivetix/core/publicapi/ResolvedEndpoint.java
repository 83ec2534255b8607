package com.mivetix.core.publicapi;

/**
 * A registered endpoint under its method and path, and whether it is deprecated, with the guide
 * to what replaces it.
 */
public record ResolvedEndpoint(String method, String path, ApiEndpoint endpoint, boolean deprecated,
                               String migrationGuide) {}
