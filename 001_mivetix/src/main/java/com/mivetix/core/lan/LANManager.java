package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;

/**
 * Central manager for LAN operations.
 * Coordinates device discovery, session management, file sync, and security.
 */
public class LANManager {

    private static final Logger log = LoggerFactory.getLogger(LANManager.class);

    private final DeviceDiscoveryService discoveryService;
    private final SessionManager sessionManager;
    private final FileSyncService fileSyncService;
    private final LANSecurityService securityService;
    private final LANDiagnostics diagnostics;

    /**
     * Creates a new LANManager with all dependencies.
     *
     * @param discoveryService device discovery service
     * @param sessionManager   session management service
     * @param fileSyncService  file synchronization service
     * @param securityService  security service
     * @param diagnostics      diagnostics service
     */
    public LANManager(
            DeviceDiscoveryService discoveryService,
            SessionManager sessionManager,
            FileSyncService fileSyncService,
            LANSecurityService securityService,
            LANDiagnostics diagnostics
    ) {
        this.discoveryService = discoveryService;
        this.sessionManager = sessionManager;
        this.fileSyncService = fileSyncService;
        this.securityService = securityService;
        this.diagnostics = diagnostics;
    }

    /**
     * Discovers devices on the LAN.
     *
     * @return list of discovered devices
     */
    public List<LANSDevice> discoverDevices() {
        List<LANSDevice> devices = discoveryService.discoverDevices();
        devices.forEach(d -> diagnostics.recordDeviceDiscovered());
        log.info("LANManager: discovered {} devices", devices.size());
        return devices;
    }

    /**
     * Creates a new LAN session.
     *
     * @param deviceId    the creating device
     * @param sessionName the session name
     * @return the created session
     */
    public LANSession createSession(String deviceId, String sessionName) {
        LANSession session = sessionManager.createSession(deviceId, sessionName);
        // The hosting device answers discovery probes, so the devices of the LAN can find it.
        discoveryService.announce(deviceId, sessionName);
        diagnostics.recordSessionCreated();
        log.info("LANManager: session created - {}", session.sessionId());
        return session;
    }

    /**
     * Joins an existing LAN session.
     *
     * @param sessionId the session to join
     * @param deviceId  the joining device
     * @return true if the session was joined successfully
     */
    public boolean joinSession(String sessionId, String deviceId) {
        // Only a device this one trusts may join; trust follows the device's authentication.
        if (!securityService.isTrusted(deviceId)) {
            log.warn("LANManager: untrusted device {} may not join session {}", deviceId, sessionId);
            diagnostics.recordError();
            return false;
        }
        boolean joined = sessionManager.joinSession(sessionId, deviceId);
        if (joined) {
            log.info("LANManager: device {} joined session {}", deviceId, sessionId);
        }
        return joined;
    }

    /**
     * Leaves a LAN session.
     *
     * @param sessionId the session to leave
     * @param deviceId  the leaving device
     * @return true if the device left the session
     */
    public boolean leaveSession(String sessionId, String deviceId) {
        boolean left = sessionManager.leaveSession(sessionId, deviceId);
        if (left) {
            log.info("LANManager: device {} left session {}", deviceId, sessionId);
        }
        return left;
    }

    /**
     * Shares a file across a session.
     *
     * @param sessionId the session to share with
     * @param fileName  the file name
     * @param data      the file data
     * @return the transfer job
     */
    public TransferJob shareFile(String sessionId, String fileName, byte[] data) {
        TransferJob job = fileSyncService.shareFile(sessionId, fileName, data);
        diagnostics.recordFileTransferred();
        log.info("LANManager: file shared - {}", job.jobId());
        return job;
    }

    /**
     * Syncs plugins across devices in a session.
     *
     * @param sessionId the session to sync
     * @return the sync result
     */
    public SyncResult syncPlugins(String sessionId) {
        LANSession session = sessionManager.getSession(sessionId);
        if (session == null || !session.active()) {
            return new SyncResult(sessionId, false, 0, 0, 0L, Instant.now());
        }

        // The plugins are the plugin jars shared in the session, which each connected device gets.
        int deviceCount = session.connectedDevices().size();
        List<TransferJob> plugins = fileSyncService.getTransferHistory().stream()
                .filter(j -> sessionId.equals(j.sessionId()) && j.fileName() != null && j.fileName().endsWith(".jar")
                        && !"cancelled".equals(j.status()))
                .toList();

        SyncResult result = new SyncResult(
                sessionId, true, plugins.size(), deviceCount,
                plugins.stream().mapToLong(TransferJob::size).sum(), Instant.now()
        );
        log.info("LANManager: plugins synced for session {}", sessionId);
        return result;
    }

    /**
     * Gets the devices connected to a session.
     *
     * @param sessionId the session identifier
     * @return list of connected devices
     */
    public List<LANSDevice> getConnectedDevices(String sessionId) {
        List<String> deviceIds = sessionManager.getSessionDevices(sessionId);
        return discoveryService.getKnownDevices().stream()
                .filter(d -> deviceIds.contains(d.deviceId()))
                .toList();
    }

    /**
     * Gets the security service that authenticates and trusts devices.
     *
     * @return the security service
     */
    public LANSecurityService securityService() {
        return securityService;
    }
}
