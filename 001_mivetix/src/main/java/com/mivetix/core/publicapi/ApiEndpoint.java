package com.mivetix.core.publicapi;

import java.util.List;

/**
 * An endpoint of the public API: what it does and the scopes a caller's token needs for it.
 */
public record ApiEndpoint(String description, List<String> requiredScopes) {}
