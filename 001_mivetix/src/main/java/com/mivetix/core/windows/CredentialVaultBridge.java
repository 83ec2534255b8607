/*
 * Holds username and password pairs in a concurrent in-memory map keyed by target name, with
 * store, look-up, delete and listing calls. Each call that takes a target rejects null with a
 * warning instead of passing it to the map, which would throw.
 */
package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialVaultBridge {
    public record StoredCredential(String target, String username, String password) {}

    private static final Logger log = LoggerFactory.getLogger(CredentialVaultBridge.class);
    private final Map<String, StoredCredential> credentials = new ConcurrentHashMap<>();

    public boolean storeCredential(String target, String username, String password) {
        if (target == null || username == null || password == null) {
            log.warn("storeCredential called with null arguments");
            return false;
        }
        // Storing a target that already exists replaces its earlier credential.
        credentials.put(target, new StoredCredential(target, username, password));
        log.info("Stored credential for target: {}", target);
        return true;
    }

    public StoredCredential retrieveCredential(String target) {
        if (target == null) {
            log.warn("retrieveCredential called with null target");
            return null;
        }
        // An unknown target gives null, the same as a null target.
        return credentials.get(target);
    }

    public boolean deleteCredential(String target) {
        if (target == null) {
            log.warn("deleteCredential called with null target");
            return false;
        }
        StoredCredential removed = credentials.remove(target);
        if (removed != null) {
            log.info("Deleted credential for target: {}", target);
            return true;
        }
        log.warn("Credential not found for target: {}", target);
        return false;
    }

    public List<String> listTargets() {
        // The list is a copy, so later changes to the map don't show in it; its order is the map's
        // iteration order.
        return new ArrayList<>(credentials.keySet());
    }

    public int credentialCount() {
        return credentials.size();
    }
}
