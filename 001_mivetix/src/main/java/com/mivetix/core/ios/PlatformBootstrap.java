/*
 * Wires the platform services together and drives startup and shutdown across them. bootstrap
 * moves the lifecycle to foreground, runs the registration and ready steps, and records the
 * outcome with the diagnostics service. validateEnvironment reads connectivity, and shutdown moves
 * the lifecycle to background and then terminated before stopping connectivity monitoring. The
 * remaining services are only held and handed out through the getters.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class PlatformBootstrap {

    private static final Logger log = LoggerFactory.getLogger(PlatformBootstrap.class);

    private final LifecycleManager lifecycleManager;
    private final SecurityBridge securityBridge;
    private final StorageManager storageManager;
    private final ConnectivityManager connectivityManager;
    private final NotificationRouter notificationRouter;
    private final DeviceCapabilityService deviceCapabilityService;
    private final BackgroundTaskScheduler backgroundTaskScheduler;
    private final DiagnosticsCollector diagnosticsCollector;
    private final PerformanceProfiler performanceProfiler;
    private final UpdateBridge updateBridge;
    private final CloudSyncAdapter cloudSyncAdapter;
    private final iOSDiagnostics iOSDiagnostics;

    /**
     * Collaborators are stored without null checks. bootstrap needs the lifecycle and diagnostics
     * services, validateEnvironment needs the connectivity service, and shutdown needs both
     * lifecycle and connectivity.
     */
    public PlatformBootstrap(LifecycleManager lifecycleManager, SecurityBridge securityBridge,
                             StorageManager storageManager, ConnectivityManager connectivityManager,
                             NotificationRouter notificationRouter,
                             DeviceCapabilityService deviceCapabilityService,
                             BackgroundTaskScheduler backgroundTaskScheduler,
                             DiagnosticsCollector diagnosticsCollector,
                             PerformanceProfiler performanceProfiler,
                             UpdateBridge updateBridge,
                             CloudSyncAdapter cloudSyncAdapter,
                             iOSDiagnostics iOSDiagnostics) {
        this.lifecycleManager = lifecycleManager;
        this.securityBridge = securityBridge;
        this.storageManager = storageManager;
        this.connectivityManager = connectivityManager;
        this.notificationRouter = notificationRouter;
        this.deviceCapabilityService = deviceCapabilityService;
        this.backgroundTaskScheduler = backgroundTaskScheduler;
        this.diagnosticsCollector = diagnosticsCollector;
        this.performanceProfiler = performanceProfiler;
        this.updateBridge = updateBridge;
        this.cloudSyncAdapter = cloudSyncAdapter;
        this.iOSDiagnostics = iOSDiagnostics;
    }

    public BootstrapResult bootstrap() {
        long start = System.currentTimeMillis();
        log.info("Starting iOS platform bootstrap");

        try {
            // Moving to foreground comes first, so the lifecycle already reports active while the
            // services are registered.
            lifecycleManager.willEnterForeground();

            // Both steps run even when the first returns false, since each result is stored before
            // the two are combined.
            boolean registered = registerServices();
            boolean ready = signalReady();

            // Duration is taken before the diagnostics call, so it covers only the lifecycle
            // change and the two steps. Example: a start at 1000 and this line at 1012 gives 12.
            long duration = System.currentTimeMillis() - start;
            // Both steps return true here, so success is false only if a subclass overrides one of
            // them; a thrown exception takes the catch path instead.
            boolean success = registered && ready;
            iOSDiagnostics.recordBootstrap(success);

            var result = new BootstrapResult(success, duration,
                success ? "Bootstrap complete" : "Bootstrap failed");

            log.info("iOS platform bootstrap: {}", result.message());
            return result;
        } catch (Exception e) {
            // Any exception, including one from recordBootstrap, is recorded as a "bootstrap"
            // error and returned as a failed result. A null message shows as the text "null" in
            // the result message. If the diagnostics service throws here, that exception leaves
            // bootstrap.
            iOSDiagnostics.recordError("bootstrap", e.getMessage());
            long duration = System.currentTimeMillis() - start;
            return new BootstrapResult(false, duration, "Bootstrap failed: " + e.getMessage());
        }
    }

    public EnvValidation validateEnvironment() {
        // Warnings are always empty. The environment is valid exactly when the connectivity
        // service reports online, and offline gives one error.
        List<String> warnings = List.of();
        List<String> errors = List.of();
        boolean valid = connectivityManager.isOnline();
        if (!valid) errors = List.of("No network connectivity");
        return new EnvValidation(valid, warnings, errors);
    }

    /**
     * These steps are public and not final, so subclasses can override them to change bootstrap's
     * success.
     */
    public boolean registerServices() {
        log.debug("Registering iOS services");
        return true;
    }

    public boolean signalReady() {
        log.debug("Signaling iOS platform ready");
        return true;
    }

    public void shutdown() {
        log.info("Shutting down iOS platform");
        // Background comes before terminate, so the lifecycle ends TERMINATED and inactive; the
        // other services keep their state.
        lifecycleManager.didEnterBackground();
        lifecycleManager.willTerminate();
        connectivityManager.stopMonitoring();
    }

    /**
     * The getters return the same instances given to the constructor.
     */
    public LifecycleManager getLifecycleManager() { return lifecycleManager; }
    public SecurityBridge getSecurityBridge() { return securityBridge; }
    public StorageManager getStorageManager() { return storageManager; }
    public ConnectivityManager getConnectivityManager() { return connectivityManager; }
    public NotificationRouter getNotificationRouter() { return notificationRouter; }
    public DeviceCapabilityService getDeviceCapabilityService() { return deviceCapabilityService; }
    public BackgroundTaskScheduler getBackgroundTaskScheduler() { return backgroundTaskScheduler; }
    public DiagnosticsCollector getDiagnosticsCollector() { return diagnosticsCollector; }
    public PerformanceProfiler getPerformanceProfiler() { return performanceProfiler; }
    public UpdateBridge getUpdateBridge() { return updateBridge; }
    public CloudSyncAdapter getCloudSyncAdapter() { return cloudSyncAdapter; }
    public iOSDiagnostics getiOSDiagnostics() { return iOSDiagnostics; }
}
