/*
 * Holds named identity provider configurations and turns a provider name plus a credential into a
 * user id. Providers are registered enabled and looked up by name. authenticate rejects unknown or
 * disabled providers and short credentials before deriving the id, and AuthenticationManager uses
 * that id to open a session during login.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityProviderManager {

    private static final Logger log = LoggerFactory.getLogger(IdentityProviderManager.class);

    /**
     * Maps a provider name to its configuration; registering a name again replaces the earlier
     * entry.
     */
    private final ConcurrentHashMap<String, ProviderConfig> providers = new ConcurrentHashMap<>();

    public record ProviderConfig(String name, String endpoint, boolean enabled) {}

    public record IdentityResult(boolean success, String userId, String message) {}

    public void registerProvider(String name, String endpoint) {
        if (name == null || endpoint == null) {
            log.warn("Cannot register provider with null name or endpoint");
            return;
        }
        ProviderConfig config = new ProviderConfig(name, endpoint, true);
        providers.put(name, config);
        log.debug("Registered provider: {}", name);
    }

    public void removeProvider(String name) {
        if (name == null) {
            log.warn("Cannot remove provider with null name");
            return;
        }
        providers.remove(name);
        log.debug("Removed provider: {}", name);
    }

    public ProviderConfig getProvider(String name) {
        if (name == null) {
            return null;
        }
        return providers.get(name);
    }

    public List<ProviderConfig> listProviders() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<>(providers.values());
    }

    public IdentityResult authenticate(String provider, String credential) {
        if (provider == null || credential == null) {
            log.warn("Cannot authenticate with null provider or credential");
            return new IdentityResult(false, null, "Invalid input");
        }
        ProviderConfig config = providers.get(provider);
        if (config == null || !config.enabled()) {
            log.warn("Provider {} not found or disabled", provider);
            return new IdentityResult(false, null, "Provider not available");
        }
        // Credentials shorter than three characters fail: "ab" is rejected while "abc" passes.
        if (credential.length() < 3) {
            return new IdentityResult(false, null, "Invalid credential");
        }
        // The user id is derived from the provider name and the credential's hash
        String userId = provider + "_" + credential.hashCode();
        log.debug("Authenticated via provider {} for user {}", provider, userId);
        return new IdentityResult(true, userId, "Authenticated successfully");
    }

    public int providerCount() {
        return providers.size();
    }
}
