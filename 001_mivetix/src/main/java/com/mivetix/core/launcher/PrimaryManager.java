/*
 * Coordinates the launcher: it receives its nine managers through the constructor and exposes each
 * through an accessor, while launch, installVersion and checkForUpdates combine them. launch looks
 * up a profile in the registry, requires every validation check to pass, then records diagnostics
 * and metrics and returns a LaunchResult with a random process id. installVersion validates a
 * version string and records the outcome. initialize and shutdown set and clear the initialized
 * flag, and initialize may also reload saved settings; no method here reads that flag.
 */
package com.mivetix.core.launcher;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.autoupdater.UpdateCheckResult;
import com.mivetix.core.autoupdater.UpdateCoordinator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrimaryManager {

    private static final Logger log = LoggerFactory.getLogger(PrimaryManager.class);

    private final RegistryManager registryManager;
    private final ConfigurationManager configurationManager;
    private final CacheManager cacheManager;
    private final ValidationManager validationManager;
    private final EventManager eventManager;
    private final DiagnosticsManager diagnosticsManager;
    private final MetricsManager metricsManager;
    private final MigrationManager migrationManager;
    private final CompatibilityManager compatibilityManager;
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public PrimaryManager(RegistryManager registryManager,
                          ConfigurationManager configurationManager,
                          CacheManager cacheManager,
                          ValidationManager validationManager,
                          EventManager eventManager,
                          DiagnosticsManager diagnosticsManager,
                          MetricsManager metricsManager,
                          MigrationManager migrationManager,
                          CompatibilityManager compatibilityManager) {
        this.registryManager = registryManager;
        this.configurationManager = configurationManager;
        this.cacheManager = cacheManager;
        this.validationManager = validationManager;
        this.eventManager = eventManager;
        this.diagnosticsManager = diagnosticsManager;
        this.metricsManager = metricsManager;
        this.migrationManager = migrationManager;
        this.compatibilityManager = compatibilityManager;
    }

    public void initialize(String config) {
        // Only whether config is null matters: any non-null string makes ConfigurationManager
        // reload the saved launcher settings, and the string itself is never read.
        if (config != null) {
            configurationManager.load();
        }
        initialized.set(true);
        log.info("Launcher PrimaryManager initialized");
    }

    public LaunchResult launch(String profileId) {
        // Every failing path records one failed launch before returning, so rejected requests
        // still count in diagnostics, and the result carries no process id.
        if (profileId == null) {
            diagnosticsManager.recordLaunch(false);
            return new LaunchResult(false, null, "Invalid profile ID");
        }

        LauncherProfile profile = registryManager.getProfile(profileId);
        if (profile == null) {
            diagnosticsManager.recordLaunch(false);
            return new LaunchResult(false, null, "Profile not found: " + profileId);
        }

        Map<String, Boolean> validationResults = validationManager.validateAll(profileId);
        // A launch needs every check to be true, and an empty result map passes because allMatch
        // over no elements is true.
        boolean allValid = validationResults.values().stream().allMatch(v -> v);
        if (!allValid) {
            diagnosticsManager.recordLaunch(false);
            return new LaunchResult(false, null, "Validation failed");
        }

        // The id is a fresh random UUID that is used in the result and the log line.
        String processId = UUID.randomUUID().toString();
        long startTime = System.currentTimeMillis();
        diagnosticsManager.recordLaunch(true);
        // The measured time spans only the recordLaunch call between the two clock reads, in
        // milliseconds.
        long launchTime = System.currentTimeMillis() - startTime;
        metricsManager.recordLaunchTime(launchTime);
        // The profile's configured RAM in MB is recorded as memory usage, not a measured value.
        metricsManager.recordMemoryUsage(profile.ramMB());

        log.info("Launching profile {}: {} (process: {})", profileId, profile.name(), processId);
        return new LaunchResult(true, processId, "Launched " + profile.name());
    }

    public boolean installVersion(String mcVersion) {
        // A null version returns false without recording anything, unlike a version that fails
        // validation, which is recorded as a failed install.
        if (mcVersion == null) {
            return false;
        }

        boolean valid = validationManager.validateVersion(mcVersion);
        if (!valid) {
            diagnosticsManager.recordInstall(mcVersion, false);
            return false;
        }

        diagnosticsManager.recordInstall(mcVersion, true);
        log.info("Version installed: {}", mcVersion);
        return true;
    }

    public UpdateStatus checkForUpdates() {
        // The launcher asks the client's updater, which compares the running version with the
        // latest release of its channel on the update server.
        UpdateCoordinator updater = MiveTix.getInstance().services().require(UpdateCoordinator.class);
        // The status takes availability and the latest version from the check, plus a patch URL
        // that the updater builds from the check's channel and latest version.
        UpdateCheckResult check = updater.checkForUpdates();
        UpdateStatus status = new UpdateStatus(check.available(), check.latestVersion(),
                updater.patchUrl(check.channel(), check.latestVersion()));
        log.info("Update check completed");
        return status;
    }

    public void shutdown() {
        // Only the flag is cleared; the managers keep their state and the configuration is not
        // saved.
        initialized.set(false);
        log.info("Launcher PrimaryManager shut down");
    }

    public RegistryManager registryManager() {
        return registryManager;
    }

    public ConfigurationManager configurationManager() {
        return configurationManager;
    }

    public CacheManager cacheManager() {
        return cacheManager;
    }

    public ValidationManager validationManager() {
        return validationManager;
    }

    public EventManager eventManager() {
        return eventManager;
    }

    public DiagnosticsManager diagnosticsManager() {
        return diagnosticsManager;
    }

    public MetricsManager metricsManager() {
        return metricsManager;
    }

    public MigrationManager migrationManager() {
        return migrationManager;
    }

    public CompatibilityManager compatibilityManager() {
        return compatibilityManager;
    }
}
