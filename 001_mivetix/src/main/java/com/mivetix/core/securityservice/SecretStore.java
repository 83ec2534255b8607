/*
 * Keeps named secret strings in an in-memory concurrent map. store rejects a null name or value
 * and overwrites an existing name. retrieve returns null for an unknown name. rotateSecret
 * replaces an existing value with "rotated-" plus 32 hex characters drawn from 16 SecureRandom
 * bytes, so the old value is gone and callers must read the new one.
 */
package com.mivetix.core.securityservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SecretStore {

    private static final Logger log = LoggerFactory.getLogger(SecretStore.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ConcurrentHashMap<String, String> secrets = new ConcurrentHashMap<>();

    public boolean store(String name, String value) {
        if (name == null || value == null) return false;
        secrets.put(name, value);
        // Only the name is logged, not the value.
        log.info("Stored secret {}", name);
        return true;
    }

    public String retrieve(String name) {
        return secrets.get(name);
    }

    public boolean delete(String name) {
        String removed = secrets.remove(name);
        if (removed != null) {
            log.info("Deleted secret {}", name);
        }
        return removed != null;
    }

    public List<String> listSecrets() {
        // Immutable snapshot of the names at call time.
        return List.copyOf(secrets.keySet());
    }

    public boolean rotateSecret(String name) {
        String current = secrets.get(name);
        // An unknown name returns false without creating an entry.
        if (current == null) return false;
        byte[] randomBytes = new byte[16];
        RANDOM.nextBytes(randomBytes);
        String rotated = "rotated-" + HexFormat.of().formatHex(randomBytes);
        secrets.put(name, rotated);
        log.info("Rotated secret {}", name);
        return true;
    }

    public int secretCount() {
        return secrets.size();
    }
}
