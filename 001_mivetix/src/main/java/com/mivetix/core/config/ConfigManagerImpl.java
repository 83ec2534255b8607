package com.mivetix.core.config;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigManager;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each config as configDir/namespace/name.json; a second create for the same namespace and
 * name returns the same config.
 */
public class ConfigManagerImpl implements ConfigManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigManagerImpl.class);

    private final Path configDir;
    private final Map<String, JsonConfig> configs = new ConcurrentHashMap<>();

    public ConfigManagerImpl(Path configDir) {
        this.configDir = configDir;
    }

    @Override
    public Config create(String namespace, String name) {
        // Ids such as "hero:sdk" become the file name hero_sdk.json.
        String file = name.replaceAll("[^A-Za-z0-9._-]", "_") + ".json";
        return configs.computeIfAbsent(namespace + "/" + file,
                key -> new JsonConfig(configDir.resolve(namespace).resolve(file)));
    }

    @Override
    public void saveAll() {
        for (Map.Entry<String, JsonConfig> entry : configs.entrySet()) {
            try {
                entry.getValue().save();
            } catch (RuntimeException e) {
                log.error(e, "Failed to save config {}", entry.getKey());
            }
        }
    }
}
