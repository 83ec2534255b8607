/*
 * Holds string settings parsed from a semicolon-separated list of key=value pairs. They can also
 * be read, changed, listed, checked for blank values and cleared, one call at a time.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConfigurationManager {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);
    private final ConcurrentMap<String, String> settings = new ConcurrentHashMap<>();

    public boolean loadConfiguration(String config) {
        if (config == null || config.isBlank()) return false;
        // Each load merges into the existing settings: a repeated key takes the last value, and
        // keys from earlier loads stay unless overwritten.
        String[] pairs = config.split(";");
        for (String pair : pairs) {
            // Splitting at the first '=' only keeps '=' inside values, e.g. "url=a=b" gives url ->
            // "a=b"; a pair with no '=' is skipped silently.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) settings.put(kv[0].trim(), kv[1].trim());
        }
        // The count is the total size of the map, including keys kept from earlier loads.
        log.info("Configuration loaded: {} settings", settings.size());
        return true;
    }

    public String getSetting(String key) {
        if (key == null) return null;
        return settings.get(key);
    }

    public void setSetting(String key, String value) {
        if (key == null) return;
        if (value == null) settings.remove(key);
        else settings.put(key, value);
    }

    public Map<String, String> getAll() {
        return Map.copyOf(settings);
    }

    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        for (var entry : settings.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isBlank()) {
                errors.add("Setting " + entry.getKey() + " has empty value");
            }
        }
        return errors;
    }

    public void reset() {
        settings.clear();
        log.info("Configuration reset");
    }
}
