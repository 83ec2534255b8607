package com.mivetix.core.sharedcore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Unified configuration for all modules.
 */
public class ConfigurationFramework {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationFramework.class);

    private final Map<String, String> config = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /** The file the last load read, which save writes. */
    private volatile Path source;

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
     * Loads config entries from the JSON file at source, merging them over the stored ones; save()
     * then writes to that file. A missing file loads nothing. Returns false for a null/blank
     * source or a file that cannot be read as a JSON object.
     */
    public boolean load(String source) {
        if (source == null || source.isBlank()) {
            log.warn("load called with null or blank source");
            return false;
        }
        Path file = Path.of(source);
        try {
            if (Files.exists(file)) {
                Map<String, String> loaded = gson.fromJson(Files.readString(file),
                        new TypeToken<Map<String, String>>() { }.getType());
                if (loaded != null && loaded.containsValue(null)) {
                    log.warn("Config source has a null value: {}", source);
                    return false;
                }
                if (loaded != null) config.putAll(loaded);
            }
        } catch (IOException | JsonParseException e) {
            log.error(e, "Failed to load config from source: {}", source);
            return false;
        }
        this.source = file;
        log.info("Loaded config from source: {}", source);
        return true;
    }

    /**
     * Writes every entry to the file of the last load. Returns false when nothing was loaded yet
     * or the write fails.
     */
    public boolean save() {
        Path file = source;
        if (file == null) {
            log.warn("save called before any load");
            return false;
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, gson.toJson(new TreeMap<>(config)));
        } catch (IOException e) {
            log.error(e, "Failed to save config to: {}", file);
            return false;
        }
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
