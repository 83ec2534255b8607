/*
 * Holds one config as a Gson JsonObject that is read from its file when the config is built and
 * written back, pretty-printed, only when save is called. Setters and getters work on the
 * in-memory object under the instance lock. Each typed getter returns its default when the key is
 * missing, holds an object or array, or holds a primitive of the wrong kind. A file that exists
 * but is not a JSON object starts the config empty, while a file that cannot be read makes
 * construction fail.
 */
package com.mivetix.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivetix.api.config.Config;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A config kept as a JSON object in one file.
 */
public class JsonConfig implements Config {

    private static final Logger log = LoggerFactory.getLogger(JsonConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final JsonObject values;

    /** Reads the file when it exists; otherwise the config starts empty. */
    public JsonConfig(Path file) {
        this.file = file;
        this.values = Files.isRegularFile(file) ? read(file) : new JsonObject();
    }

    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            log.warn("Config {} is not a JSON object, starting empty: {}", file, e.getMessage());
            return new JsonObject();
        }
    }

    @Override
    public synchronized void set(String key, Object value) {
        // Gson turns the value into a JSON tree. Strings, numbers and booleans become primitives
        // that the getters can read, and maps and lists become objects or arrays that they ignore.
        // A null value is stored as JSON null, which reads back as the default.
        values.add(key, GSON.toJsonTree(value));
    }

    /**
     * Only primitives come back from here, so the getters never call getAsString and the like on
     * objects, arrays or JSON null.
     */
    private synchronized JsonElement primitive(String key) {
        JsonElement element = values.get(key);
        return element != null && element.isJsonPrimitive() ? element : null;
    }

    @Override
    public String getString(String key, String defaultValue) {
        JsonElement element = primitive(key);
        // getAsString also turns numbers and booleans into text, so a stored 5 reads as "5".
        return element != null ? element.getAsString() : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        JsonElement element = primitive(key);
        // A string primitive such as "5" is not a number here, so it gives the default.
        return element != null && element.getAsJsonPrimitive().isNumber() ? element.getAsInt() : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        JsonElement element = primitive(key);
        return element != null && element.getAsJsonPrimitive().isNumber() ? element.getAsLong() : defaultValue;
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        JsonElement element = primitive(key);
        return element != null && element.getAsJsonPrimitive().isNumber() ? element.getAsDouble() : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        JsonElement element = primitive(key);
        // Only a real JSON boolean counts, so the string "true" gives the default.
        return element != null && element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : defaultValue;
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    @Override
    public synchronized void save() {
        try {
            // Parent folders are created first so that a config under a new namespace can be
            // saved.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(values));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save config " + file, e);
        }
    }
}
