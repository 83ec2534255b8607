/*
 * Drives the update cycle by joining the channel manager, manifest comparator, downloader,
 * validator, notifier, history and diagnostics. checkForUpdates fetches the channel's latest
 * release and the running version's release from the update server and diffs their file lists.
 * When something changed and no pending entry already names that version and channel, it records a
 * new pending update with its expected patch hash and posts a notice. applyUpdate then downloads
 * that update's patch, checks its SHA-256 against the stored hash and marks it applied;
 * stageUpdate and rollbackUpdate change or drop pending entries.
 */
package com.mivetix.core.autoupdater;

import com.google.gson.Gson;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

    /**
     * Maps an update id to its record; the statuses set here are pending, staged and applied, and
     * a status change puts a rebuilt record in place of the old one.
     */
    private final ConcurrentHashMap<String, PendingUpdate> pendingUpdates = new ConcurrentHashMap<>();
    /**
     * Maps an update id to the patch SHA-256 taken from the release info at check time;
     * applyUpdate compares the downloaded file against it.
     */
    private final ConcurrentHashMap<String, String> patchHashes = new ConcurrentHashMap<>();
    private volatile String serverUrl = "https://updates.patchserver.example/";
    /**
     * True only while applyUpdate runs past its lookup; each return path below resets it.
     */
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
        // Each scheduled run checks the release channel for an update.
        scheduler.setCheck(this::checkForUpdates);
    }

    public UpdateCheckResult checkForUpdates() {
        // Counted before anything can fail, so checks that reach no server are counted too.
        updaterDiagnostics.recordCheck();
        String channel = releaseChannelManager.getChannel();

        String currentVersion = MiveTix.getVersion();
        // Null when the server cannot be reached or its reply cannot be parsed.
        ReleaseInfo latest = fetchRelease(channel + "/latest.json");
        // The running release's files come from its own release info; when the server has none,
        // every file of the latest release counts as added.
        ReleaseInfo current = latest == null || currentVersion.equals(latest.version()) ? latest
            : fetchRelease(channel + "/" + currentVersion + ".json");
        // A null latestVersion makes compare return null, which leads to the result below that
        // reports no update.
        String latestVersion = latest == null ? null : latest.version();

        VersionDiff diff = manifestComparator.compare(currentVersion, latestVersion, files(current), files(latest));
        if (diff == null) {
            // This result reports the running version, while a completed check reports the latest
            // version.
            return new UpdateCheckResult(false, currentVersion, 0, channel);
        }

        // Example: 2 modified, 1 added and 1 removed file give 4 changes.
        int changes = diff.modifiedFiles().size() + diff.addedFiles().size() + diff.removedFiles().size();
        boolean available = changes > 0;

        // Deduplicates by version and channel across all entries, staged and applied ones
        // included, so repeated checks for the same release create a single entry.
        if (available && pendingUpdates.values().stream().noneMatch(p ->
                Objects.equals(p.version(), latestVersion) && Objects.equals(p.channel(), channel))) {
            String updateId = UUID.randomUUID().toString();
            // The size is what the update brings: the added and modified files.
            long sizeBytes = manifestComparator.getChangedFiles().stream()
                .filter(d -> !d.changeType().equals("removed")).mapToLong(FileDiff::sizeBytes).sum();
            PendingUpdate pending = new PendingUpdate(updateId, latestVersion, channel,
                sizeBytes, "pending", latest.changelog());
            pendingUpdates.put(updateId, pending);
            // A release with no patch hash stores an empty string here, because ConcurrentHashMap
            // refuses null values.
            patchHashes.put(updateId, Objects.requireNonNullElse(latest.patchSha256(), ""));
            notificationService.notifyUpdateAvailable(latestVersion, latest.changelog());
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
        // The URL is built from the current serverUrl, so changing the server after a check
        // changes where the patch is fetched from.
        PatchResult pr = patchDownloader.downloadPatch(updateId, patchUrl(pending.channel(), pending.version()));
        if (!pr.success()) {
            updaterDiagnostics.recordUpdate(false);
            // Only a download failure is also logged as an error in diagnostics; an integrity
            // failure records just the failed update.
            updaterDiagnostics.recordError("PatchDownloader", "Failed to download: " + updateId);
            notificationService.notifyUpdateFailed(pending.version(), "Download failed");
            updating.set(false);
            return false;
        }

        // The expected hash is the one from the release fetched when this update was first found.
        IntegrityCheck ic = integrityValidator.validateUpdate(updateId, pr.patchPath(), patchHashes.get(updateId));
        if (!ic.valid()) {
            updaterDiagnostics.recordUpdate(false);
            notificationService.notifyUpdateFailed(pending.version(), "Integrity check failed");
            updating.set(false);
            return false;
        }

        // The entry stays in the map with status applied, which keeps later checks from adding the
        // same version again.
        pendingUpdates.put(updateId, new PendingUpdate(updateId, pending.version(),
            pending.channel(), pending.sizeBytes(), "applied", pending.changelog()));
        // Only successful applies reach the update history from here; failures go to diagnostics
        // and notices.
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
        // Any existing entry can be staged, whatever its current status, applied included.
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
            // Removing the entry lets a later check register the same version again as a new
            // pending update with a fresh id.
            pendingUpdates.remove(updateId);
            log.info("Update rolled back: {}", updateId);
        }
        return result.success();
    }

    /**
     * The update server answers, under its base URL, {@code <channel>/latest.json} with the latest
     * release of a channel, {@code <channel>/<version>.json} with a given release, and
     * {@code <channel>/<version>.patch} with the patch to that release. A release is JSON:
     * {"version": "1.0.1", "changelog": "...", "patchSha256": "<SHA-256 of the patch, hex>",
     * "files": {"<path>": {"sha256": "<SHA-256 of the file, hex>", "size": <bytes>}, ...}}.
     * One that can't be fetched or read is null.
     */
    private ReleaseInfo fetchRelease(String path) {
        // The path is appended directly to the base URL, which is why the base must end in "/";
        // for example, channel beta yields beta/latest.json under the base.
        try (InputStream in = URI.create(serverUrl + path).toURL().openStream()) {
            // Gson fills ReleaseInfo from the JSON fields by name; an empty body yields null, and
            // malformed JSON throws JsonSyntaxException, a RuntimeException that is caught below.
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), ReleaseInfo.class);
        } catch (IOException | RuntimeException e) {
            log.warn("Cannot read release {} from {}: {}", path, serverUrl, e.getMessage());
            return null;
        }
    }

    private static Map<String, ReleaseFile> files(ReleaseInfo release) {
        // A missing release or file map gives an empty immutable map, so compare sees no files on
        // that side.
        return release == null || release.files() == null ? Map.of() : release.files();
    }

    public String patchUrl(String channel, String version) {
        // Example: channel stable and version 1.2.0 give the base URL followed by
        // stable/1.2.0.patch.
        return serverUrl + channel + "/" + version + ".patch";
    }

    /** The update server's base URL, ending in "/"; null or blank values are ignored. */
    public void setServerUrl(String serverUrl) {
        if (serverUrl != null && !serverUrl.isBlank()) {
            this.serverUrl = serverUrl;
            log.info("Update server set to: {}", serverUrl);
        }
    }

    public List<PendingUpdate> getPendingUpdates() {
        // The order follows the map's iteration, not the order in which updates were found.
        return List.copyOf(pendingUpdates.values());
    }

    public List<PendingUpdate> getUpdateHistory() {
        return updateHistory.getHistory().stream()
            .map(h -> new PendingUpdate("hist-" + h.timestamp(), h.version(), h.channel(),
                0L, h.success() ? "success" : "failed", ""))
            .toList();
    }

    public void setChannel(String channel) {
        // The manager's boolean is dropped, so an unknown channel leaves the current one unchanged
        // without telling the caller.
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
