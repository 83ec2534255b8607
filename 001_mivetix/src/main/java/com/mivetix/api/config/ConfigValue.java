/*
 * Binds one Config key to a typed default. get() picks the typed getter from the default's runtime
 * class, and set() writes straight to the Config, so this class keeps no state of its own.
 */
package com.mivetix.api.config;

/**
 * One key of a Config with its default; get() reads the key as the default's type.
 */
public final class ConfigValue<T> {

    private final Config config;
    private final String key;
    private final T defaultValue;

    private ConfigValue(Config config, String key, T defaultValue) {
        this.config = config;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static <T> ConfigValue<T> of(Config config, String key, T defaultValue) {
        return new ConfigValue<>(config, key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // The default picks the getter: a default of 5 (Integer) calls getInt(key, 5). A Float
        // default falls to the default branch and throws. A null default matches no case, so the
        // switch throws NullPointerException.
        Object value = switch (defaultValue) {
            case Boolean b -> config.getBoolean(key, b);
            case Integer i -> config.getInt(key, i);
            case Long l -> config.getLong(key, l);
            case Double d -> config.getDouble(key, d);
            case String s -> config.getString(key, s);
            default -> throw new IllegalStateException("Unsupported config value type for " + key);
        };
        // The cast holds because each getter returns the boxed type of the default that chose it.
        return (T) value;
    }

    public void set(T value) {
        config.set(key, value);
    }
}
