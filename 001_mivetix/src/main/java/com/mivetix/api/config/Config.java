package com.mivetix.api.config;

/**
 * One named set of settings. Getters return the default when the key is missing or holds a value
 * of another kind; save() writes the settings to disk.
 */
public interface Config {

    void set(String key, Object value);

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    double getDouble(String key, double defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    void remove(String key);

    void save();
}
