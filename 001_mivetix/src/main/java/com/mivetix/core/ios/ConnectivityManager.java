/*
 * Holds the network state as separate atomic flags plus a type string, all set from outside
 * through the setters, and only setOnline tells observers. The flags are not kept in step with
 * each other, so turning wifi off leaves online and the type string as they were.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class ConnectivityManager {

    private static final Logger log = LoggerFactory.getLogger(ConnectivityManager.class);

    /**
     * Defaults are online over wifi, not cellular, and not monitoring.
     */
    private final AtomicBoolean online = new AtomicBoolean(true);
    private final AtomicBoolean wifi = new AtomicBoolean(true);
    private final AtomicBoolean cellular = new AtomicBoolean(false);
    private final AtomicReference<String> networkType = new AtomicReference<>("wifi");
    private final AtomicBoolean monitoring = new AtomicBoolean(false);

    private final List<Consumer<Boolean>> observers = new CopyOnWriteArrayList<>();

    public boolean isOnline() { return online.get(); }
    public boolean isWifi() { return wifi.get(); }
    public boolean isCellular() { return cellular.get(); }
    public String getNetworkType() { return networkType.get(); }

    public void startMonitoring() {
        // The monitoring flag is only recorded; setOnline notifies observers whether it is on or
        // off.
        monitoring.set(true);
        log.debug("Connectivity monitoring started");
    }

    public void stopMonitoring() {
        monitoring.set(false);
        log.debug("Connectivity monitoring stopped");
    }

    public void addObserver(Consumer<Boolean> observer) {
        if (observer != null) observers.add(observer);
    }

    public boolean isMonitoring() { return monitoring.get(); }

    public void setOnline(boolean online) {
        this.online.set(online);
        // Observers run on the caller's thread and get the new value even when it is unchanged. An
        // observer that throws stops the loop, and the exception leaves setOnline after the flag
        // is already set. An observer added during the loop is not called in that pass.
        observers.forEach(o -> o.accept(online));
    }

    public void setWifi(boolean wifi) {
        this.wifi.set(wifi);
    }

    public void setCellular(boolean cellular) {
        this.cellular.set(cellular);
    }

    public void setNetworkType(String type) {
        // Any string, including null, is stored as is.
        this.networkType.set(type);
    }
}
