/*
 * Runs an install from a manifest URL as a fixed sequence: resolve and validate the manifest, plan
 * steps, start a download session, take a rollback checkpoint, install each package, verify each
 * one's SHA-256, then install assets. Any failure after the checkpoint uninstalls the packages
 * this run placed, rolls back to the checkpoint and unregisters the session, which ends marked
 * "rolled-back". Session states are kept in a map by a random id and replaced as whole records on
 * each change, and diagnostics are fed throughout.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstallationController {
    private static final Logger log = LoggerFactory.getLogger(InstallationController.class);
    private final ManifestResolver manifestResolver;
    private final DependencyPlanner dependencyPlanner;
    private final DownloadCoordinator downloadCoordinator;
    private final IntegrityVerifier integrityVerifier;
    private final PackageInstaller packageInstaller;
    private final AssetInstaller assetInstaller;
    private final RollbackManager rollbackManager;
    private final InstallationRegistry installationRegistry;
    private final InstallationDiagnostics installationDiagnostics;
    private final ConcurrentHashMap<String, InstallationSession> sessions = new ConcurrentHashMap<>();

    public InstallationController(ManifestResolver manifestResolver, DependencyPlanner dependencyPlanner,
                                  DownloadCoordinator downloadCoordinator, IntegrityVerifier integrityVerifier,
                                  PackageInstaller packageInstaller, AssetInstaller assetInstaller,
                                  RollbackManager rollbackManager, InstallationRegistry installationRegistry,
                                  InstallationDiagnostics installationDiagnostics) {
        this.manifestResolver = manifestResolver;
        this.dependencyPlanner = dependencyPlanner;
        this.downloadCoordinator = downloadCoordinator;
        this.integrityVerifier = integrityVerifier;
        this.packageInstaller = packageInstaller;
        this.assetInstaller = assetInstaller;
        this.rollbackManager = rollbackManager;
        this.installationRegistry = installationRegistry;
        this.installationDiagnostics = installationDiagnostics;
    }

    /**
     * Returns null when the request is null or the manifest can't be resolved, validated, planned
     * or downloaded; all but the null request are counted as failed installs. Otherwise it returns
     * the session in its final state, "completed" or "rolled-back".
     */
    public InstallationSession startInstall(InstallRequest request) {
        if (request == null) {
            log.warn("Cannot start install with null request");
            return null;
        }

        // Step 1: Resolve manifest
        InstallManifest manifest = manifestResolver.resolve(request.manifestUrl());
        if (manifest == null) {
            installationDiagnostics.recordInstall(false);
            installationDiagnostics.recordError("ManifestResolver", "Failed to resolve manifest");
            return null;
        }

        // Step 2: Validate manifest
        ManifestValidity validity = manifestResolver.validateManifest(manifest);
        if (!validity.valid()) {
            installationDiagnostics.recordInstall(false);
            installationDiagnostics.recordError("ManifestResolver", "Invalid manifest: " + String.join(", ", validity.errors()));
            return null;
        }

        // Step 3: Plan dependencies
        InstallPlan plan = dependencyPlanner.planDependencies(manifest);
        if (plan == null) {
            installationDiagnostics.recordInstall(false);
            return null;
        }

        // Step 4: Start downloads
        DownloadSession dlSession = downloadCoordinator.startDownloads(plan);
        if (dlSession == null) {
            installationDiagnostics.recordInstall(false);
            return null;
        }

        // Step 5: Create checkpoint
        Checkpoint checkpoint = rollbackManager.createCheckpoint(dlSession.id());

        // Step 6: Install packages and assets
        String sessionId = UUID.randomUUID().toString();
        // The session is stored as "running" and registered before any package is placed, so the
        // failure path below has a record to unregister and a session id to report.
        InstallationSession session = new InstallationSession(sessionId, request.manifestUrl(), "running", 0.0, System.currentTimeMillis());
        sessions.put(sessionId, session);
        installationRegistry.registerInstallation(sessionId, manifest);

        // Packages are fetched from beside the manifest into the destination folder. If one
        // fails or does not verify, the install goes back to its checkpoint: the packages it
        // placed are removed.
        List<String> installed = new ArrayList<>();
        // A name that fails isSafePackageName is skipped without calling the installer; it never
        // reaches installed, so the size check below still fails the install. Each package is
        // fetched from its name resolved against the manifest URL and written to destination/name.
        for (String pkg : plan.packages()) {
            if (!isSafePackageName(pkg)) {
                installationDiagnostics.recordError("PackageInstaller", "Rejected package name: " + pkg);
                continue;
            }
            PackageResult pr = packageInstaller.installPackage(URI.create(request.manifestUrl()).resolve(pkg).toString(),
                    request.destination() + "/" + pkg);
            if (!pr.success()) {
                installationDiagnostics.recordError("PackageInstaller", "Failed: " + pkg);
            } else {
                installed.add(pr.packageId());
            }
        }
        // Step 7: Verify integrity: each placed package's contents against the SHA-256 its manifest
        // gives. A missing or altered package fails the install like a failed download.
        boolean verified = true;
        // Every planned package is verified, skipped or failed ones included. With no sha256 map,
        // or no entry for a package, the expected hash is null and verifyPackage reports invalid,
        // so a manifest without hashes never completes.
        for (String pkg : plan.packages()) {
            VerificationOutcome vo = integrityVerifier.verifyPackage(request.destination() + "/" + pkg,
                    manifest.sha256() == null ? null : manifest.sha256().get(pkg));
            installationDiagnostics.recordVerification(vo.valid());
            verified &= vo.valid();
        }
        // Example: 3 packages planned, 2 installed, all verified gives 2 < 3, so failed is true
        // and assets are not attempted. Assets run only when every package is both installed and
        // verified.
        boolean failed = installed.size() < plan.packages().size() || !verified;
        if (!failed && !assetInstaller.installAssets(request.manifestUrl(), plan.assets()).success()) {
            installationDiagnostics.recordError("AssetInstaller", "Asset installation failed");
            failed = true;
        }
        if (failed) {
            // Only the ids this run placed are uninstalled, before the checkpoint rollback and
            // unregistration; the session keeps its id and start time with progress set to 0.
            installed.forEach(packageInstaller::uninstallPackage);
            rollbackManager.rollbackToCheckpoint(checkpoint.id());
            installationRegistry.unregisterInstallation(sessionId);
            installationDiagnostics.recordRollback();
            installationDiagnostics.recordInstall(false);
            session = new InstallationSession(sessionId, request.manifestUrl(), "rolled-back", 0.0, session.startedAt());
            sessions.put(sessionId, session);
            return session;
        }

        installationDiagnostics.recordInstall(true);
        session = new InstallationSession(sessionId, request.manifestUrl(), "completed", 1.0, session.startedAt());
        sessions.put(sessionId, session);
        log.info("Installation completed: {}", sessionId);
        return session;
    }

    /**
     * Rejects null, empty, names starting with / or \ and any name containing a colon, then splits
     * on either separator and rejects a segment that is exactly "..". For example "lib/../x" is
     * rejected while "lib/..x" and "lib/x" pass.
     */
    private static boolean isSafePackageName(String pkg) {
        if (pkg == null || pkg.isEmpty() || pkg.startsWith("/") || pkg.startsWith("\\") || pkg.contains(":")) {
            return false;
        }
        for (String part : pkg.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The coordinator holds a single set of downloads, so this clears it whatever session started
     * them; the stored session changes status and keeps its progress.
     */
    public void cancelInstall(String sessionId) {
        InstallationSession session = sessions.get(sessionId);
        if (session != null) {
            downloadCoordinator.cancelDownloads();
            sessions.put(sessionId, new InstallationSession(sessionId, session.manifestUrl(), "cancelled", session.progress(), session.startedAt()));
            log.info("Installation cancelled: {}", sessionId);
        }
    }

    /**
     * Returns -1.0 for an id with no session, outside the 0.0 to 1.0 range the sessions here are
     * given.
     */
    public double getProgress(String sessionId) {
        return sessions.containsKey(sessionId) ? sessions.get(sessionId).progress() : -1.0;
    }

    public String getStatus(String sessionId) {
        InstallationSession session = sessions.get(sessionId);
        return session == null ? "unknown" : session.status();
    }

    /**
     * Succeeds only from status "paused"; any other status, or an unknown id, returns false and
     * changes nothing.
     */
    public boolean resumeInstall(String sessionId) {
        InstallationSession session = sessions.get(sessionId);
        if (session != null && "paused".equals(session.status())) {
            downloadCoordinator.resumeDownloads();
            sessions.put(sessionId, new InstallationSession(sessionId, session.manifestUrl(), "running", session.progress(), session.startedAt()));
            log.info("Installation resumed: {}", sessionId);
            return true;
        }
        return false;
    }

    /**
     * Free disk is the usable space of the working directory in MiB, and memory is the JVM's
     * maximum heap in MiB. Under 100 MiB of disk or 256 MiB of heap each add a warning, and the
     * check passes only with none; e.g. 80 MiB free gives one warning and pass false.
     */
    public EnvironmentCheck validateEnvironment() {
        String os = System.getProperty("os.name", "unknown");
        long freeDisk = new File(System.getProperty("user.dir")).getUsableSpace() / (1024 * 1024);
        long availRAM = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        List<String> warnings = new ArrayList<>();
        if (freeDisk < 100) warnings.add("Low disk space");
        if (availRAM < 256) warnings.add("Low memory");
        boolean pass = warnings.isEmpty();
        return new EnvironmentCheck(pass, os, freeDisk, availRAM, warnings);
    }
}
