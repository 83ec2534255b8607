/*
 * Coordinates cross-device sync for a user over the nine collaborators passed to the constructor.
 * syncToAllDevices either queues the change, when the user is paused or has no registered devices,
 * or pushes it to every active device through the platform adapter and notification bridge, then
 * bumps the user's version for that data type. pauseSync and resumeSync flip a per-user flag, and
 * resuming replays the user's queue through syncToAllDevices. resolveConflicts chains detection
 * and bulk resolution in the ConflictResolver.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrossDeviceSyncManager {

    private static final Logger log = LoggerFactory.getLogger(CrossDeviceSyncManager.class);

    private final DeviceRegistry deviceRegistry;
    private final ProfileResolver profileResolver;
    private final ConflictResolver conflictResolver;
    private final SessionManager sessionManager;
    private final NotificationBridge notificationBridge;
    private final VersionManager versionManager;
    private final PlatformAdapter platformAdapter;
    private final SyncQueue syncQueue;
    private final CrossDeviceDiagnostics diagnostics;

    private final ConcurrentMap<String, AtomicBoolean> pausedUsers = new ConcurrentHashMap<>();

    public CrossDeviceSyncManager(DeviceRegistry deviceRegistry, ProfileResolver profileResolver,
                                   ConflictResolver conflictResolver, SessionManager sessionManager,
                                   NotificationBridge notificationBridge, VersionManager versionManager,
                                   PlatformAdapter platformAdapter, SyncQueue syncQueue,
                                   CrossDeviceDiagnostics diagnostics) {
        this.deviceRegistry = deviceRegistry;
        this.profileResolver = profileResolver;
        this.conflictResolver = conflictResolver;
        this.sessionManager = sessionManager;
        this.notificationBridge = notificationBridge;
        this.versionManager = versionManager;
        this.platformAdapter = platformAdapter;
        this.syncQueue = syncQueue;
        this.diagnostics = diagnostics;
    }

    public boolean registerDevice(String userId, String deviceId, String platform) {
        if (userId == null || deviceId == null || platform == null) return false;
        try {
            // The device id is passed as both id and display name, and a successful registration
            // is counted as a successful sync.
            deviceRegistry.register(userId, deviceId, deviceId, platform);
            diagnostics.recordSync(deviceId, true);
            log.info("Device registered: {} for user {} on {}", deviceId, userId, platform);
            return true;
        } catch (Exception e) {
            diagnostics.recordSync(deviceId, false);
            diagnostics.recordError("CrossDeviceSyncManager", e.getMessage());
            return false;
        }
    }

    public SyncResult syncToAllDevices(String userId, String dataType, Map<String, String> data) {
        if (userId == null || dataType == null || data == null) {
            return new SyncResult(false, 0, "Invalid parameters");
        }
        // Entries are never removed from pausedUsers, so the get after containsKey does not return
        // null; a user resumed earlier keeps an entry whose flag is false.
        if (pausedUsers.containsKey(userId) && pausedUsers.get(userId).get()) {
            syncQueue.enqueue(userId, dataType, data);
            return new SyncResult(false, 0, "Sync paused, queued");
        }
        List<DeviceInfo> devices = deviceRegistry.getUserDevices(userId);
        if (devices.isEmpty()) {
            syncQueue.enqueue(userId, dataType, data);
            return new SyncResult(false, 0, "No devices, queued");
        }
        int synced = 0;
        // Only active devices count: with three registered and two active, synced is 2. If all are
        // inactive, the result is still a success with 0 synced.
        for (DeviceInfo device : devices) {
            if (device.active()) {
                platformAdapter.adapt(device.platform(), data);
                notificationBridge.sendNotification(userId, "Sync update: " + dataType, "server");
                synced++;
            }
        }
        // The version goes up once per delivered call, not once per device; queued calls return
        // before this and leave the version alone.
        versionManager.incrementVersion(userId, dataType);
        diagnostics.recordSync("all", true);
        log.info("Synced {} devices for user {} type {}", synced, userId, dataType);
        return new SyncResult(true, synced, "Synced to " + synced + " devices");
    }

    public int resolveConflicts(String userId, String strategy) {
        if (userId == null || strategy == null) return 0;
        // Detection compares the user's queued changes; with none in conflict there is nothing to
        // resolve.
        List<CrossDeviceConflict> conflicts = conflictResolver.detectConflicts(userId, "all");
        if (conflicts.isEmpty()) return 0;
        // resolveAll handles every open id listed for the user, so conflicts left open from an
        // earlier detection are resolved here too, and the count can exceed the number just
        // detected. Detection files findings under new random ids on each call, so the same pair
        // found twice yields two conflicts.
        int resolved = conflictResolver.resolveAll(userId, strategy);
        log.info("Resolved {} conflicts for user {} with strategy {}", resolved, userId, strategy);
        return resolved;
    }

    public String getDeviceStatus(String deviceId) {
        // Null gives unknown, an id not in the registry gives unregistered, and otherwise the
        // device's active flag picks online or offline.
        if (deviceId == null) return "unknown";
        DeviceInfo info = deviceRegistry.get(deviceId);
        if (info == null) return "unregistered";
        return info.active() ? "online" : "offline";
    }

    public void pauseSync(String userId) {
        if (userId == null) return;
        // Pausing again reuses the existing flag.
        pausedUsers.computeIfAbsent(userId, k -> new AtomicBoolean(false)).set(true);
        log.info("Sync paused for user {}", userId);
    }

    public void resumeSync(String userId) {
        if (userId == null) return;
        var paused = pausedUsers.get(userId);
        if (paused != null) {
            // The flag is cleared before replaying so syncToAllDevices does not queue the replayed
            // items again as paused; a user never paused has no entry, so nothing is replayed.
            paused.set(false);
            processQueuedSyncs(userId);
        }
        log.info("Sync resumed for user {}", userId);
    }

    private void processQueuedSyncs(String userId) {
        var queued = syncQueue.getUserQueue(userId);
        // Each queued item goes through the full sync path, so an item whose user still has no
        // devices is queued again.
        for (SyncQueueItem item : queued) {
            syncToAllDevices(item.userId(), item.dataType(), item.data());
        }
    }

    public DeviceRegistry deviceRegistry() { return deviceRegistry; }
    public ProfileResolver profileResolver() { return profileResolver; }
    public ConflictResolver conflictResolver() { return conflictResolver; }
    public SessionManager sessionManager() { return sessionManager; }
    public NotificationBridge notificationBridge() { return notificationBridge; }
    public VersionManager versionManager() { return versionManager; }
    public PlatformAdapter platformAdapter() { return platformAdapter; }
    public SyncQueue syncQueue() { return syncQueue; }
    public CrossDeviceDiagnostics diagnostics() { return diagnostics; }
}
