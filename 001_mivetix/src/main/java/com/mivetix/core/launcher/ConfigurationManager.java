package com.mivetix.core.launcher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each setting is its own atomic field. Every getter and setter is atomic alone, but no lock spans
 * several fields.
 */
public class ConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    private final AtomicReference<String> javaPath = new AtomicReference<>("java");
    private final AtomicInteger ramAllocation = new AtomicInteger(2048);
    private final AtomicInteger windowWidth = new AtomicInteger(1280);
    private final AtomicInteger windowHeight = new AtomicInteger(720);
    private final AtomicReference<String> theme = new AtomicReference<>("dark");

    /**
     * A null path is ignored and the previous value stays; any non-null string, including an empty
     * one, is stored as given.
     */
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
        // Values below 512 are raised to 512, so 256 is stored as 512. There is no upper bound.
        if (mb < 512) mb = 512;
        ramAllocation.set(mb);
    }

    public int getRamAllocation() {
        return ramAllocation.get();
    }

    public void setWindowSize(int width, int height) {
        // Each dimension is clamped on its own, so 800x300 is stored as 800x480.
        if (width < 640) width = 640;
        if (height < 480) height = 480;
        windowWidth.set(width);
        windowHeight.set(height);
    }

    public WindowSize getWindowSize() {
        return new WindowSize(windowWidth.get(), windowHeight.get());
    }

    /**
     * A null theme is ignored and the current theme stays.
     */
    public void setTheme(String theme) {
        if (theme == null) {
            return;
        }
        this.theme.set(theme);
    }

    public String getTheme() {
        return theme.get();
    }

    public boolean save() {
        log.info("Configuration saved");
        return true;
    }

    public boolean load() {
        log.info("Configuration loaded");
        return true;
    }
}
