package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Unified configuration for all modules.
 */
public class ConfigurationFramework {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationFramework.class);

    private final Map<String, String> config = new ConcurrentHashMap<>();

    /**
     * Sets a configuration key-value pair. Null value removes the key.
     */
    public void setConfig(String key, String value) {
        // ConcurrentHashMap rejects null keys, so a null key is dropped with a warning.
        if (key == null) {
            log.warn("setConfig called with null key");
            return;
        }
        // A null value means removal, so stored values are never null.
        if (value == null) {
            config.remove(key);
            log.info("Removed config key: {}", key);
        } else {
            config.put(key, value);
            log.info("Set config key: {}={}", key, value);
        }
    }

    /**
     * Gets a configuration value by key, or null if not found.
     */
    public String getConfig(String key) {
        if (key == null) {
            log.warn("getConfig called with null key");
            return null;
        }
        return config.get(key);
    }

    /**
     * Returns all configuration key-values.
     */
    public Map<String, String> getAll() {
        // Mutable copy. Changes to it do not reach the configuration.
        return new ConcurrentHashMap<>(config);
    }

    /**
     * Loads config from a source (mock). Returns true if source is not null/blank.
     */
    public boolean load(String source) {
        // Stored entries are unchanged. Any non-blank source returns true.
        if (source == null || source.isBlank()) {
            log.warn("load called with null or blank source");
            return false;
        }
        log.info("Loaded config from source: {}", source);
        return true;
    }

    /**
     * Saves config (mock). Returns true.
     */
    public boolean save() {
        // Nothing is written, and it always returns true.
        log.info("Config saved");
        return true;
    }

    /**
     * Validates config entries. Returns list of error messages (empty if valid).
     */
    public List<String> validate() {
        // ConcurrentHashMap holds no null keys or values, so only blank keys such as "" or " " can
        // be reported. setConfig accepts them.
        return config.entrySet().stream()
                .filter(e -> e.getKey() == null || e.getKey().isBlank() || e.getValue() == null)
                .map(e -> "Invalid entry: key=" + e.getKey() + " value=" + e.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Resets all configuration.
     */
    public void reset() {
        config.clear();
        log.info("Config reset");
    }

    /**
     * Returns true if the config contains the specified key.
     */
    public boolean hasKey(String key) {
        // The guard is needed because ConcurrentHashMap.containsKey(null) throws.
        if (key == null) {
            return false;
        }
        return config.containsKey(key);
    }

    /**
     * Returns the number of config entries.
     */
    public int size() {
        return config.size();
    }
}
