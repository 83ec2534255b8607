/*
 * Keeps string secrets in an in-memory concurrent map keyed by name. A null key is answered with
 * false or null, and storing under an existing key overwrites the old value.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityBridge {

    private static final Logger log = LoggerFactory.getLogger(SecurityBridge.class);

    private final ConcurrentHashMap<String, String> secrets = new ConcurrentHashMap<>();

    public boolean storeSecret(String key, String value) {
        if (key == null || value == null) return false;
        secrets.put(key, value);
        log.debug("Secret stored: {}", key);
        return true;
    }

    public String getSecret(String key) {
        if (key == null) return null;
        return secrets.get(key);
    }

    public boolean deleteSecret(String key) {
        if (key == null) return false;
        // True only when a value was present and removed.
        return secrets.remove(key) != null;
    }

    public boolean hasSecret(String key) {
        if (key == null) return false;
        return secrets.containsKey(key);
    }

    public List<String> allSecrets() {
        // Lists key names only, never the values.
        return List.copyOf(secrets.keySet());
    }
}
