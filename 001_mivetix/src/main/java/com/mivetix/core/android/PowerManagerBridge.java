/*
 * Holds battery and power state as atomic values that setters change and getters read; no device
 * is queried. Defaults are battery level 85, not charging, power save off, and battery
 * optimizations already ignored.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PowerManagerBridge {
    private static final Logger log = LoggerFactory.getLogger(PowerManagerBridge.class);
    private final AtomicBoolean ignoringOptimizations = new AtomicBoolean(true);
    private final AtomicBoolean charging = new AtomicBoolean(false);
    private final AtomicInteger batteryLevel = new AtomicInteger(85);
    private final AtomicBoolean powerSaveMode = new AtomicBoolean(false);

    public boolean isIgnoringBatteryOptimizations() {
        return ignoringOptimizations.get();
    }

    /**
     * Only sets the flag to true; it starts true and nothing here clears it, so calling this does
     * not change what isIgnoringBatteryOptimizations returns.
     */
    public void requestBatteryOptimizationIgnore() {
        ignoringOptimizations.set(true);
        log.debug("Battery optimization ignore requested");
    }

    public boolean isCharging() {
        return charging.get();
    }

    public int getBatteryLevel() {
        return batteryLevel.get();
    }

    public boolean getPowerSaveMode() {
        return powerSaveMode.get();
    }

    /**
     * Logs only; no state changes.
     */
    public void startForegroundService() {
        log.debug("Foreground service started");
    }

    public void setCharging(boolean charging) {
        this.charging.set(charging);
    }

    /**
     * Any int is stored, with no bound applied.
     */
    public void setBatteryLevel(int level) {
        this.batteryLevel.set(level);
    }

    public void setPowerSaveMode(boolean enabled) {
        this.powerSaveMode.set(enabled);
    }
}
