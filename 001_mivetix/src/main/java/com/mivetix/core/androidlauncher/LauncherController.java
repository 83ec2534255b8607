/*
 * Holds the launcher's service objects, handed in through the constructor and exposed through
 * accessors, and adds a few operations that span them. launchProfile asks the session manager for
 * a new session and records the outcome with the diagnostics manager, so each call counts exactly
 * one launch, successful or failed. checkCapabilities combines a scan of the machine's network
 * interfaces with the storage manager's free space. initialize and shutdown only flip the
 * initialized flag and log.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import com.mivetix.core.android.DeviceCaps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class LauncherController {
    private static final Logger log = LoggerFactory.getLogger(LauncherController.class);
    private final AccountBootstrap accountBootstrap;
    private final DownloadEngine downloadEngine;
    private final PackageVerifier packageVerifier;
    private final StorageManager storageManager;
    private final NotificationBridge notificationBridge;
    private final UpdateManager updateManager;
    private final SessionManager sessionManager;
    private final TelemetryBridge telemetryBridge;
    private final DiagnosticsManager diagnosticsManager;
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public LauncherController(AccountBootstrap accountBootstrap, DownloadEngine downloadEngine,
                              PackageVerifier packageVerifier, StorageManager storageManager,
                              NotificationBridge notificationBridge, UpdateManager updateManager,
                              SessionManager sessionManager, TelemetryBridge telemetryBridge,
                              DiagnosticsManager diagnosticsManager) {
        this.accountBootstrap = accountBootstrap;
        this.downloadEngine = downloadEngine;
        this.packageVerifier = packageVerifier;
        this.storageManager = storageManager;
        this.notificationBridge = notificationBridge;
        this.updateManager = updateManager;
        this.sessionManager = sessionManager;
        this.telemetryBridge = telemetryBridge;
        this.diagnosticsManager = diagnosticsManager;
    }

    public InitResult initialize() {
        initialized.set(true);
        log.info("Android Launcher initialized");
        return new InitResult(true, "Launcher initialized successfully");
    }

    public LaunchStatus launchProfile(String profileId) {
        // A null id is counted as a failed launch before the session manager is asked, so the
        // diagnostics totals include rejected calls.
        if (profileId == null) {
            diagnosticsManager.recordLaunch(false);
            return new LaunchStatus(false, null, "Invalid profile ID");
        }
        // startSession also makes the new session the active one, replacing any session that was
        // active before.
        GameSession session = sessionManager.startSession(profileId);
        if (session == null) {
            diagnosticsManager.recordLaunch(false);
            return new LaunchStatus(false, null, "Failed to start session");
        }
        diagnosticsManager.recordLaunch(true);
        log.info("Profile launched: {}", profileId);
        // The status carries the new session's id, which callers need in order to end that session
        // later through the session manager.
        return new LaunchStatus(true, session.id(), "Profile launched: " + profileId);
    }

    public DeviceCapabilities checkCapabilities() {
        // A network is there when an interface other than loopback is up. 34 is the API level the
        // launcher targets.
        boolean hasNetwork = false;
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The OR keeps any earlier match, so one non-loopback interface that is up is
                // enough, and the loop does not stop early.
                hasNetwork |= n.isUp() && !n.isLoopback();
            }
        } catch (SocketException e) {
            // When the interfaces cannot be listed, hasNetwork stays false and the check still
            // returns.
            log.warn("Cannot read the network interfaces: {}", e.getMessage());
        }
        // Converts bytes to whole mebibytes, rounded down: 5,368,709,120 free bytes give 5120, and
        // anything under 1,048,576 gives 0.
        long freeStorageMB = storageManager.getFreeSpace() / (1024 * 1024);
        return new DeviceCapabilities(hasNetwork, freeStorageMB, 34, DeviceCaps.machineAbi());
    }

    public void shutdown() {
        initialized.set(false);
        log.info("Android Launcher shut down");
    }

    public AccountBootstrap accountBootstrap() {
        return accountBootstrap;
    }

    public DownloadEngine downloadEngine() {
        return downloadEngine;
    }

    public PackageVerifier packageVerifier() {
        return packageVerifier;
    }

    public StorageManager storageManager() {
        return storageManager;
    }

    public NotificationBridge notificationBridge() {
        return notificationBridge;
    }

    public UpdateManager updateManager() {
        return updateManager;
    }

    public SessionManager sessionManager() {
        return sessionManager;
    }

    public TelemetryBridge telemetryBridge() {
        return telemetryBridge;
    }

    public DiagnosticsManager diagnosticsManager() {
        return diagnosticsManager;
    }
}
