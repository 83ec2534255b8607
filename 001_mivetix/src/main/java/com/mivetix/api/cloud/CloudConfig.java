package com.mivetix.api.cloud;

/**
 * Where and how data is synced. Syncing is enabled once an auth token is set.
 */
public record CloudConfig(String provider, String authToken, String endpoint, String region,
                          boolean autoSync, long syncIntervalMs) {

    /** No provider and no token, so nothing is synced. */
    public static CloudConfig disabled() {
        return new CloudConfig("", "", "", "", false, 60_000L);
    }

    public boolean isEnabled() {
        return authToken != null && !authToken.isBlank();
    }
}
