/*
 * Holds the current network state as independent atomic values that other code sets and reads;
 * nothing here probes a real network. Defaults describe an online Wi-Fi connection of type "WIFI"
 * with signal strength 4. The monitoring flag only records whether startMonitoring or
 * stopMonitoring ran last and does not gate any setter or getter.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectivityMonitor {
    private static final Logger log = LoggerFactory.getLogger(ConnectivityMonitor.class);
    /**
     * Each field is its own atomic, so single reads and writes are atomic, but a reader combining
     * several can see values from different updates.
     */
    private final AtomicBoolean online = new AtomicBoolean(true);
    private final AtomicBoolean wifi = new AtomicBoolean(true);
    private final AtomicBoolean cellular = new AtomicBoolean(false);
    private final AtomicReference<String> networkType = new AtomicReference<>("WIFI");
    private final AtomicInteger signalStrength = new AtomicInteger(4);
    private final AtomicBoolean monitoring = new AtomicBoolean(false);

    public boolean isOnline() {
        return online.get();
    }

    public boolean isWifi() {
        return wifi.get();
    }

    public boolean isCellular() {
        return cellular.get();
    }

    public String getNetworkType() {
        return networkType.get();
    }

    public int getSignalStrength() {
        return signalStrength.get();
    }

    public void startMonitoring() {
        monitoring.set(true);
        log.debug("Connectivity monitoring started");
    }

    public void stopMonitoring() {
        monitoring.set(false);
        log.debug("Connectivity monitoring stopped");
    }

    public boolean isMonitoring() {
        return monitoring.get();
    }

    public void setOnline(boolean online) {
        this.online.set(online);
    }

    public void setWifi(boolean wifi) {
        this.wifi.set(wifi);
    }

    public void setCellular(boolean cellular) {
        this.cellular.set(cellular);
    }

    /**
     * Stored as given, including null; nothing ties it to the flags, so setWifi(false) leaves the
     * type at "WIFI".
     */
    public void setNetworkType(String type) {
        this.networkType.set(type);
    }

    /**
     * No range is enforced; any int, negative included, is stored.
     */
    public void setSignalStrength(int strength) {
        this.signalStrength.set(strength);
    }
}
