/*
 * Holds one credential store, a set of trusted source names and a sandbox flag that starts on.
 * validateOrigin is the gate. With sandbox off every source passes. With it on, only sources added
 * through addTrustedSource pass, and other sources are logged as a warning.
 */
package com.mivetix.core.security;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityManager {

    private static final Logger log = LoggerFactory.getLogger(SecurityManager.class);

    /**
     * Created with the manager, and every call to credentials returns this same instance.
     */
    private final CredentialStore credentialStore = new CredentialStore();
    /**
     * Concurrent key set, so sources can be added or removed while validateOrigin reads it.
     */
    private final Set<String> trustedSources = ConcurrentHashMap.newKeySet();
    private volatile boolean sandboxMode = true;

    public CredentialStore credentials() {
        return credentialStore;
    }

    public void addTrustedSource(String source) {
        trustedSources.add(source);
    }

    public void removeTrustedSource(String source) {
        trustedSources.remove(source);
    }

    public boolean isTrusted(String source) {
        return trustedSources.contains(source);
    }

    public void setSandboxMode(boolean enabled) {
        this.sandboxMode = enabled;
    }

    public boolean isSandboxMode() {
        return sandboxMode;
    }

    public boolean validateOrigin(String source, String action) {
        if (!sandboxMode) return true;

        boolean trusted = trustedSources.contains(source);
        if (!trusted) {
            log.warn("Untrusted source '{}' attempted action: {}", source, action);
        }
        return trusted;
    }
}
