/*
 * Gathers the Android-facing collaborators behind one facade that callers hold instead of each
 * piece. initialize drives the lifecycle coordinator through create, start and resume and then
 * records startup with diagnostics; shutdown clears the connectivity monitoring flag and walks the
 * lifecycle through pause, stop and destroy. The capability, storage and battery queries read
 * current values from the connectivity monitor, storage resolver and power bridge on every call
 * and wrap them in value objects. Getters hand out each collaborator so callers reach them through
 * this object.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

public class AndroidPlatformService {
    private static final Logger log = LoggerFactory.getLogger(AndroidPlatformService.class);
    /**
     * All eight collaborators come from the constructor and are never replaced, so the getters
     * return the same instances this service drives.
     */
    private final LifecycleCoordinator lifecycleCoordinator;
    private final KeystoreBridge keystoreBridge;
    private final PermissionManager permissionManager;
    private final StorageResolver storageResolver;
    private final ConnectivityMonitor connectivityMonitor;
    private final NotificationBridge notificationBridge;
    private final PowerManagerBridge powerManagerBridge;
    private final AndroidDiagnostics androidDiagnostics;

    /**
     * No argument is checked for null; a null collaborator shows up only when a method that uses
     * it runs.
     */
    public AndroidPlatformService(
            LifecycleCoordinator lifecycleCoordinator,
            KeystoreBridge keystoreBridge,
            PermissionManager permissionManager,
            StorageResolver storageResolver,
            ConnectivityMonitor connectivityMonitor,
            NotificationBridge notificationBridge,
            PowerManagerBridge powerManagerBridge,
            AndroidDiagnostics androidDiagnostics) {
        this.lifecycleCoordinator = lifecycleCoordinator;
        this.keystoreBridge = keystoreBridge;
        this.permissionManager = permissionManager;
        this.storageResolver = storageResolver;
        this.connectivityMonitor = connectivityMonitor;
        this.notificationBridge = notificationBridge;
        this.powerManagerBridge = powerManagerBridge;
        this.androidDiagnostics = androidDiagnostics;
    }

    /**
     * Returns true only if the three lifecycle calls and the startup record all finish; the first
     * exception stops the sequence and is not rethrown. For example, if recordStartup throws, the
     * coordinator is already RESUMED yet this returns false.
     */
    public boolean initialize() {
        log.info("Initializing Android platform service");
        try {
            // The coordinator just stores the latest state, so these three calls must stay in this
            // order for it to end in RESUMED.
            lifecycleCoordinator.onCreate();
            lifecycleCoordinator.onStart();
            lifecycleCoordinator.onResume();
            androidDiagnostics.recordStartup();
            log.info("Android platform service initialized successfully");
            return true;
        } catch (Exception e) {
            // The failure goes to diagnostics under the operation name and to the log with the
            // exception itself.
            androidDiagnostics.recordError("initialize", e.getMessage());
            log.error(e, "Failed to initialize Android platform service");
            return false;
        }
    }

    /**
     * Connectivity comes from the monitor and the ABI from this machine's processor; 33 is the API
     * level the client targets.
     */
    public DeviceCaps checkCapabilities() {
        // Each connectivity flag is read separately, so a concurrent change can yield a mix of old
        // and new values in one DeviceCaps.
        return new DeviceCaps(connectivityMonitor.isOnline(), connectivityMonitor.isCellular(),
                connectivityMonitor.isWifi(), 33, DeviceCaps.machineAbi());
    }

    public AndroidStorage getStorageInfo() {
        // Total and free space are read from the volume. The third value is the 500 MiB
        // (524,288,000 bytes) the client needs.
        return new AndroidStorage(
                storageResolver.getTotalSpace(),
                storageResolver.getFreeSpace(),
                500L * 1024 * 1024);
    }

    public boolean isOnline() {
        return connectivityMonitor.isOnline();
    }

    /**
     * Level, charging and power save are read one after another, not as one snapshot.
     */
    public BatteryInfo getBatteryStatus() {
        return new BatteryInfo(
                powerManagerBridge.getBatteryLevel(),
                powerManagerBridge.isCharging(),
                powerManagerBridge.getPowerSaveMode());
    }

    /**
     * There is no try block here, so an exception from any step propagates and the remaining
     * lifecycle calls are skipped.
     */
    public void shutdown() {
        log.info("Shutting down Android platform service");
        connectivityMonitor.stopMonitoring();
        lifecycleCoordinator.onPause();
        lifecycleCoordinator.onStop();
        lifecycleCoordinator.onDestroy();
    }

    public LifecycleCoordinator getLifecycleCoordinator() {
        return lifecycleCoordinator;
    }

    public KeystoreBridge getKeystoreBridge() {
        return keystoreBridge;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public StorageResolver getStorageResolver() {
        return storageResolver;
    }

    public ConnectivityMonitor getConnectivityMonitor() {
        return connectivityMonitor;
    }

    public NotificationBridge getNotificationBridge() {
        return notificationBridge;
    }

    public PowerManagerBridge getPowerManagerBridge() {
        return powerManagerBridge;
    }

    public AndroidDiagnostics getAndroidDiagnostics() {
        return androidDiagnostics;
    }
}
