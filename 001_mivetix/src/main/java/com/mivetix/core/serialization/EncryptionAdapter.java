package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EncryptionAdapter {

    private static final Logger log = LoggerFactory.getLogger(EncryptionAdapter.class);

    private final Map<String, EncryptionProvider> providers = new ConcurrentHashMap<>();
    private volatile byte[] encryptionKey = new byte[0];

    public interface EncryptionProvider {
        byte[] encrypt(byte[] data, byte[] key);
        byte[] decrypt(byte[] data, byte[] key);
    }

    /**
     * A later registration under the same name replaces the earlier provider.
     */
    public void registerProvider(String name, EncryptionProvider provider) {
        providers.put(name, provider);
    }

    /**
     * The array is stored as given, not copied, so later changes the caller makes to it affect
     * every following encrypt and decrypt.
     */
    public void setEncryptionKey(byte[] key) {
        this.encryptionKey = key;
    }

    /**
     * Providers are looked up by the enum constant's name(), so registerProvider must use that
     * exact name. The key field is read once per call, so a concurrent setEncryptionKey takes
     * effect from the next call on.
     */
    public byte[] encrypt(byte[] data, EncryptionAlgorithm algorithm) {
        if (algorithm == EncryptionAlgorithm.NONE) return data;
        EncryptionProvider provider = providers.get(algorithm.name());
        if (provider != null) {
            log.debug("Encrypting {} bytes with {}", data.length, algorithm);
            return provider.encrypt(data, encryptionKey);
        }
        log.debug("No provider for {}, returning raw data", algorithm);
        return data;
    }

    public byte[] decrypt(byte[] data, EncryptionAlgorithm algorithm) {
        if (algorithm == EncryptionAlgorithm.NONE) return data;
        EncryptionProvider provider = providers.get(algorithm.name());
        if (provider != null) {
            log.debug("Decrypting {} bytes with {}", data.length, algorithm);
            return provider.decrypt(data, encryptionKey);
        }
        log.debug("No provider for {}, returning raw data", algorithm);
        return data;
    }
}
