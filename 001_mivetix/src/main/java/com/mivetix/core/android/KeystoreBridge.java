/*
 * Keeps key bytes in memory under string aliases in a concurrent map, so keys last only as long as
 * this object. Byte arrays are cloned going in and coming out, so a caller cannot change a stored
 * key through an array it holds.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class KeystoreBridge {
    private static final Logger log = LoggerFactory.getLogger(KeystoreBridge.class);
    private final ConcurrentHashMap<String, byte[]> store = new ConcurrentHashMap<>();

    /**
     * A null alias or key is rejected with false; an existing alias is overwritten without notice.
     */
    public boolean storeKey(String alias, byte[] key) {
        if (alias == null || key == null) {
            return false;
        }
        store.put(alias, key.clone());
        log.debug("Key stored: {}", alias);
        return true;
    }

    /**
     * Returns null both for a null alias and for an alias with no key.
     */
    public byte[] getKey(String alias) {
        if (alias == null) {
            return null;
        }
        byte[] val = store.get(alias);
        return val != null ? val.clone() : null;
    }

    public boolean deleteKey(String alias) {
        if (alias == null) {
            return false;
        }
        return store.remove(alias) != null;
    }

    public boolean containsAlias(String alias) {
        if (alias == null) {
            return false;
        }
        return store.containsKey(alias);
    }

    /**
     * An unmodifiable snapshot of the aliases at call time, in no defined order.
     */
    public List<String> listAliases() {
        return List.copyOf(store.keySet());
    }

    public int keyCount() {
        return store.size();
    }
}
