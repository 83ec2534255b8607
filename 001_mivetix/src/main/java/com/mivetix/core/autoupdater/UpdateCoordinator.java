package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateCoordinator {
    private static final Logger log = LoggerFactory.getLogger(UpdateCoordinator.class);

    private final ReleaseChannelManager releaseChannelManager;
    private final ManifestComparator manifestComparator;
    private final PatchDownloader patchDownloader;
    private final BinaryDiffer binaryDiffer;
    private final IntegrityValidator integrityValidator;
    private final Scheduler scheduler;
    private final RollbackController rollbackController;
    private final NotificationService notificationService;
    private final UpdateHistory updateHistory;
    private final UpdaterDiagnostics updaterDiagnostics;

    private final ConcurrentHashMap<String, PendingUpdate> pendingUpdates = new ConcurrentHashMap<>();
    private final AtomicBoolean updating = new AtomicBoolean(false);

    public UpdateCoordinator(ReleaseChannelManager releaseChannelManager,
                             ManifestComparator manifestComparator,
                             PatchDownloader patchDownloader,
                             BinaryDiffer binaryDiffer,
                             IntegrityValidator integrityValidator,
                             Scheduler scheduler,
                             RollbackController rollbackController,
                             NotificationService notificationService,
                             UpdateHistory updateHistory,
                             UpdaterDiagnostics updaterDiagnostics) {
        this.releaseChannelManager = releaseChannelManager;
        this.manifestComparator = manifestComparator;
        this.patchDownloader = patchDownloader;
        this.binaryDiffer = binaryDiffer;
        this.integrityValidator = integrityValidator;
        this.scheduler = scheduler;
        this.rollbackController = rollbackController;
        this.notificationService = notificationService;
        this.updateHistory = updateHistory;
        this.updaterDiagnostics = updaterDiagnostics;
    }

    public UpdateCheckResult checkForUpdates() {
        updaterDiagnostics.recordCheck();
        String channel = releaseChannelManager.getChannel();

        String currentVersion = "1.0.0";
        String latestVersion = "1.0.1";

        VersionDiff diff = manifestComparator.compare(currentVersion, latestVersion);
        if (diff == null) {
            return new UpdateCheckResult(false, currentVersion, 0, channel);
        }

        int changes = diff.changedFiles().size();
        boolean available = changes > 0;

        if (available) {
            String updateId = UUID.randomUUID().toString();
            PendingUpdate pending = new PendingUpdate(updateId, latestVersion, channel,
                1048576L, "pending", "Bug fixes and improvements");
            pendingUpdates.put(updateId, pending);
            notificationService.notifyUpdateAvailable(latestVersion, "Bug fixes and improvements");
        }

        log.info("Update check: {} ({} changes)", available ? "available" : "up to date", changes);
        return new UpdateCheckResult(available, latestVersion, changes, channel);
    }

    public boolean applyUpdate(String updateId) {
        PendingUpdate pending = pendingUpdates.get(updateId);
        if (pending == null) {
            log.warn("No pending update: {}", updateId);
            return false;
        }

        updating.set(true);
        PatchResult pr = patchDownloader.downloadPatch(updateId, "https://updates.patchserver.example/" + updateId);
        if (!pr.success()) {
            updaterDiagnostics.recordUpdate(false);
            updaterDiagnostics.recordError("PatchDownloader", "Failed to download: " + updateId);
            notificationService.notifyUpdateFailed(pending.version(), "Download failed");
            updating.set(false);
            return false;
        }

        IntegrityCheck ic = integrityValidator.validateUpdate(updateId);
        if (!ic.valid()) {
            updaterDiagnostics.recordUpdate(false);
            notificationService.notifyUpdateFailed(pending.version(), "Integrity check failed");
            updating.set(false);
            return false;
        }

        pendingUpdates.put(updateId, new PendingUpdate(updateId, pending.version(),
            pending.channel(), pending.sizeBytes(), "applied", pending.changelog()));
        updateHistory.recordUpdate(pending.version(), pending.channel(), true);
        updaterDiagnostics.recordUpdate(true);
        updaterDiagnostics.recordUpdateByChannel(pending.channel());
        notificationService.notifyUpdateApplied(pending.version());

        updating.set(false);
        log.info("Update applied: {}", updateId);
        return true;
    }

    public boolean stageUpdate(String updateId) {
        PendingUpdate pending = pendingUpdates.get(updateId);
        if (pending == null) return false;
        pendingUpdates.put(updateId, new PendingUpdate(updateId, pending.version(),
            pending.channel(), pending.sizeBytes(), "staged", pending.changelog()));
        log.info("Update staged: {}", updateId);
        return true;
    }

    public boolean rollbackUpdate(String updateId) {
        if (!pendingUpdates.containsKey(updateId)) {
            log.warn("No pending update to roll back: {}", updateId);
            return false;
        }
        RollbackResult result = rollbackController.rollback(updateId);
        if (result.success()) {
            updaterDiagnostics.recordRollback();
            pendingUpdates.remove(updateId);
            log.info("Update rolled back: {}", updateId);
        }
        return result.success();
    }

    public List<PendingUpdate> getPendingUpdates() {
        return List.copyOf(pendingUpdates.values());
    }

    public List<PendingUpdate> getUpdateHistory() {
        return updateHistory.getHistory().stream()
            .map(h -> new PendingUpdate("hist-" + h.timestamp(), h.version(), h.channel(),
                0L, h.success() ? "success" : "failed", ""))
            .toList();
    }

    public void setChannel(String channel) {
        releaseChannelManager.setChannel(channel);
    }

    public String getChannel() {
        return releaseChannelManager.getChannel();
    }

    public boolean isUpdating() {
        return updating.get();
    }

    public BinaryDiffer binaryDiffer() {
        return binaryDiffer;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public NotificationService notificationService() {
        return notificationService;
    }
}
