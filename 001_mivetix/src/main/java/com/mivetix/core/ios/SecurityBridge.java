/*
 * Keeps byte-array values under string keys in a concurrent map, copying arrays on the way in and
 * on the way out so no caller shares the stored array.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityBridge {

    private static final Logger log = LoggerFactory.getLogger(SecurityBridge.class);

    private final ConcurrentHashMap<String, byte[]> secureStore = new ConcurrentHashMap<>();

    public boolean storeSecureValue(String key, byte[] value) {
        if (key == null || value == null) return false;
        // Storing under an existing key replaces the value, and an empty array is accepted.
        secureStore.put(key, value.clone());
        log.debug("Secure value stored: {}", key);
        return true;
    }

    public byte[] getSecureValue(String key) {
        if (key == null) return null;
        byte[] val = secureStore.get(key);
        // Each read returns a fresh copy, so changing it leaves the stored bytes unchanged.
        return val != null ? val.clone() : null;
    }

    public boolean deleteSecureValue(String key) {
        if (key == null) return false;
        // Returns true only when a value was present and removed.
        return secureStore.remove(key) != null;
    }

    public boolean contains(String key) {
        if (key == null) return false;
        return secureStore.containsKey(key);
    }

    public List<String> allKeys() {
        // Returns an unmodifiable snapshot of the keys in no set order.
        return List.copyOf(secureStore.keySet());
    }

    public int secureValueCount() {
        return secureStore.size();
    }
}
