/*
 * Holds the launcher's user settings (Java executable path, RAM in MB, window size, theme) in
 * atomic fields with defaults, lets setters update them with null checks and lower bounds, and
 * copies them to and from the core's launcher/settings config through save and load. Each field is
 * its own atomic, so a reader can see one field from before a concurrent update and another from
 * after it.
 */
package com.mivetix.core.launcher;

import com.mivetix.api.config.Config;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    private final AtomicReference<String> javaPath = new AtomicReference<>("java");
    private final AtomicInteger ramAllocation = new AtomicInteger(2048);
    private final AtomicInteger windowWidth = new AtomicInteger(1280);
    private final AtomicInteger windowHeight = new AtomicInteger(720);
    private final AtomicReference<String> theme = new AtomicReference<>("dark");

    public void setJavaPath(String path) {
        if (path == null) {
            return;
        }
        javaPath.set(path);
    }

    public String getJavaPath() {
        return javaPath.get();
    }

    public void setRamAllocation(int mb) {
        // Raises any value below 512 to 512, so 256 becomes 512; there is no upper bound.
        if (mb < 512) mb = 512;
        ramAllocation.set(mb);
    }

    public int getRamAllocation() {
        return ramAllocation.get();
    }

    public void setWindowSize(int width, int height) {
        // Each side is raised to its minimum on its own, so a request for 600x900 is stored as
        // 640x900.
        if (width < 640) width = 640;
        if (height < 480) height = 480;
        windowWidth.set(width);
        windowHeight.set(height);
    }

    public WindowSize getWindowSize() {
        return new WindowSize(windowWidth.get(), windowHeight.get());
    }

    public void setTheme(String theme) {
        if (theme == null) {
            return;
        }
        this.theme.set(theme);
    }

    public String getTheme() {
        return theme.get();
    }

    /**
     * The settings are kept in the core's config "launcher/settings", so they outlast a restart.
     */
    public boolean save() {
        Config config = MiveTix.getInstance().configManager().create("launcher", "settings");
        // Each key written here is read back under the same name in load.
        config.set("javaPath", javaPath.get());
        config.set("ramAllocation", ramAllocation.get());
        config.set("windowWidth", windowWidth.get());
        config.set("windowHeight", windowHeight.get());
        config.set("theme", theme.get());
        config.save();
        log.info("Configuration saved");
        // Any exception from config.save propagates to the caller; otherwise the result is true.
        return true;
    }

    /**
     * A setting never saved keeps its current value.
     */
    public boolean load() {
        Config config = MiveTix.getInstance().configManager().create("launcher", "settings");
        // The second argument is the fallback, so a missing key leaves the field unchanged. Stored
        // values do not pass through the setters, so they skip the 512 MB and 640x480 minimums and
        // the null checks.
        javaPath.set(config.getString("javaPath", javaPath.get()));
        ramAllocation.set(config.getInt("ramAllocation", ramAllocation.get()));
        windowWidth.set(config.getInt("windowWidth", windowWidth.get()));
        windowHeight.set(config.getInt("windowHeight", windowHeight.get()));
        theme.set(config.getString("theme", theme.get()));
        log.info("Configuration loaded");
        return true;
    }
}
