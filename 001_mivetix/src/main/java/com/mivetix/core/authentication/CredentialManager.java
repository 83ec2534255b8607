/*
 * Keeps an in-memory map from id to a stored credential string and answers whether a given string
 * matches it. Null ids or values are refused with a warning rather than an exception, and a later
 * store for the same id replaces the earlier one.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

public class CredentialManager {

    private static final Logger log = LoggerFactory.getLogger(CredentialManager.class);

    /**
     * Maps each id to its stored credential, one entry per id.
     */
    private final ConcurrentHashMap<String, String> credentials = new ConcurrentHashMap<>();

    public void storeCredential(String id, String hashedCredential) {
        if (id == null || hashedCredential == null) {
            log.warn("Cannot store credential with null id or hash");
            return;
        }
        credentials.put(id, hashedCredential);
        log.debug("Stored credential for id: {}", id);
    }

    /**
     * Compares with String.equals, so the match is exact and case-sensitive; unknown ids and nulls
     * both give false.
     */
    public boolean validateCredential(String id, String credential) {
        if (id == null || credential == null) {
            log.warn("Cannot validate credential with null id or credential");
            return false;
        }
        String stored = credentials.get(id);
        if (stored == null) {
            log.debug("No credential found for id: {}", id);
            return false;
        }
        return stored.equals(credential);
    }

    public void removeCredential(String id) {
        if (id == null) {
            log.warn("Cannot remove credential with null id");
            return;
        }
        credentials.remove(id);
        log.debug("Removed credential for id: {}", id);
    }

    public boolean hasCredential(String id) {
        if (id == null) {
            return false;
        }
        return credentials.containsKey(id);
    }

    /**
     * Copies to newId before removing oldId, so a thread reading mid-move finds the credential
     * under at least one id; any existing entry under newId is overwritten.
     */
    public void migrateCredentials(String oldId, String newId) {
        if (oldId == null || newId == null) {
            log.warn("Cannot migrate credential with null id");
            return;
        }
        String stored = credentials.get(oldId);
        if (stored != null) {
            credentials.put(newId, stored);
            credentials.remove(oldId);
            log.debug("Migrated credential from {} to {}", oldId, newId);
        } else {
            // A missing oldId changes nothing and only logs.
            log.warn("No credential found for oldId: {}", oldId);
        }
    }

    public int credentialCount() {
        return credentials.size();
    }
}
