/*
 * Holds the twelve platform services given to its constructor and drives startup and shutdown over
 * a few of them. bootstrap moves the lifecycle to ACTIVE and runs the register and ready steps. It
 * records the outcome with the diagnostics service and returns a result with the elapsed time. Any
 * exception becomes a failed result instead of propagating. validateEnvironment checks only
 * connectivity.
 */
package com.mivetix.core.steamdeck;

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
    private final SteamDeckDiagnostics steamDeckDiagnostics;

    public PlatformBootstrap(LifecycleManager lifecycleManager,
                              SecurityBridge securityBridge,
                              StorageManager storageManager,
                              ConnectivityManager connectivityManager,
                              NotificationRouter notificationRouter,
                              DeviceCapabilityService deviceCapabilityService,
                              BackgroundTaskScheduler backgroundTaskScheduler,
                              DiagnosticsCollector diagnosticsCollector,
                              PerformanceProfiler performanceProfiler,
                              UpdateBridge updateBridge,
                              CloudSyncAdapter cloudSyncAdapter,
                              SteamDeckDiagnostics steamDeckDiagnostics) {
        // Arguments are stored as given with no null check. A null service fails only when first
        // used, and inside bootstrap that failure becomes a failed result.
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
        this.steamDeckDiagnostics = steamDeckDiagnostics;
    }

    public BootstrapResult bootstrap() {
        long start = System.currentTimeMillis();
        log.info("Starting SteamDeck platform bootstrap");

        try {
            // The lifecycle is resumed first and is not reset on failure, so it stays ACTIVE even
            // when the result reports failure.
            lifecycleManager.onResume();

            boolean registered = registerServices();
            boolean ready = signalReady();

            // Wall-clock milliseconds since the call began: started at 1000 and reaching here at
            // 1250 gives 250.
            long duration = System.currentTimeMillis() - start;
            // Both steps must succeed; registerServices and signalReady return true in this class,
            // so success here hinges on nothing throwing.
            boolean success = registered && ready;

            steamDeckDiagnostics.recordBootstrap(success);

            BootstrapResult result = new BootstrapResult(
                success,
                duration,
                success ? "Bootstrap complete" : "Bootstrap failed"
            );

            log.info("SteamDeck platform bootstrap: {}", result.message());
            return result;
        } catch (Exception e) {
            steamDeckDiagnostics.recordError("bootstrap", e.getMessage());
            return new BootstrapResult(false, System.currentTimeMillis() - start, "Bootstrap failed: " + e.getMessage());
        }
    }

    public EnvValidation validateEnvironment() {
        // Warnings stay empty; validity rests on connectivityManager.isOnline alone, and being
        // offline yields exactly one error.
        List<String> warnings = List.of();
        List<String> errors = List.of();
        boolean valid = connectivityManager.isOnline();
        if (!valid) {
            errors = List.of("No network connectivity");
        }
        return new EnvValidation(valid, warnings, errors);
    }

    /**
     * Only logs and reports success; bootstrap treats a false return as failure.
     */
    public boolean registerServices() {
        log.debug("Registering SteamDeck services");
        return true;
    }

    public boolean signalReady() {
        log.debug("Signaling SteamDeck platform ready");
        return true;
    }

    public void shutdown() {
        log.info("Shutting down SteamDeck platform");
        // Suspends before shutting down, leaving the lifecycle at SHUTDOWN with active false.
        lifecycleManager.onSuspend();
        lifecycleManager.onShutdown();
    }

    /**
     * Each getter returns the very instance passed to the constructor.
     */
    public LifecycleManager getLifecycleManager() {
        return lifecycleManager;
    }

    public SecurityBridge getSecurityBridge() {
        return securityBridge;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public NotificationRouter getNotificationRouter() {
        return notificationRouter;
    }

    public DeviceCapabilityService getDeviceCapabilityService() {
        return deviceCapabilityService;
    }

    public BackgroundTaskScheduler getBackgroundTaskScheduler() {
        return backgroundTaskScheduler;
    }

    public DiagnosticsCollector getDiagnosticsCollector() {
        return diagnosticsCollector;
    }

    public PerformanceProfiler getPerformanceProfiler() {
        return performanceProfiler;
    }

    public UpdateBridge getUpdateBridge() {
        return updateBridge;
    }

    public CloudSyncAdapter getCloudSyncAdapter() {
        return cloudSyncAdapter;
    }

    public SteamDeckDiagnostics getSteamDeckDiagnostics() {
        return steamDeckDiagnostics;
    }
}
