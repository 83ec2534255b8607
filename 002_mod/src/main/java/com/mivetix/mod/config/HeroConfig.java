package com.mivetix.mod.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

/**
 * The client's own settings, kept as text in config/mivetix_settings.properties under the game
 * folder. Each new instance reads the file; every set or reset writes it at once.
 */
public class HeroConfig {
    private static final Logger log = LoggerFactory.getLogger(HeroConfig.class);
    private final Properties values = new Properties();

    public HeroConfig() {
        File f = file();
        if (!f.exists()) return;
        try (FileReader r = new FileReader(f)) { values.load(r); } catch (Exception e) { log.warn("Failed to read settings", e); }
    }

    public String get(String key, String def) { return values.getProperty(key, def); }

    /** Any stored text other than "true" (any case) reads as false. */
    public boolean getBoolean(String key, boolean def) {
        String v = values.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /** A stored value that is not a whole number reads as the default. */
    public int getInt(String key, int def) {
        try { return Integer.parseInt(values.getProperty(key, String.valueOf(def)).trim()); } catch (NumberFormatException e) { return def; }
    }

    public void set(String key, String value) { values.setProperty(key, value); save(); }

    /** Drops every setting, so each key reads its default again. */
    public void reset() { values.clear(); save(); }

    private void save() {
        File f = file();
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { values.store(w, "MiveTix Settings"); } catch (Exception e) { log.warn("Failed to save settings", e); }
    }

    private static File file() {
        return new File(net.minecraft.class_310.method_1551().field_1697, "config/mivetix_settings.properties");
    }
}
