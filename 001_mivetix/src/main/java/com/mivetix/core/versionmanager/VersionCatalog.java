/*
 * Holds a concurrent map of known versions keyed by id and routes version operations to injected
 * services. refreshManifest fills the map from the selector's current mirror, or a fixed default
 * URL, and reports each outcome to diagnostics. installVersion sets an entry's installed flag with
 * compare-and-set updates, while verify, repair and metadata calls are handed to their services.
 * The constructor stores its collaborators without null checks, so each one must be non-null for
 * the methods that use it.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class VersionCatalog {
    private static final Logger log = LoggerFactory.getLogger(VersionCatalog.class);
    private final ManifestDownloader manifestDownloader;
    private final ManifestParser manifestParser;
    private final CompatibilityEngine compatibilityEngine;
    private final InstallationVerifier installationVerifier;
    private final VersionRepairService versionRepairService;
    private final MirrorSelector mirrorSelector;
    private final MetadataCache metadataCache;
    private final MigrationAssistant migrationAssistant;
    private final VersionDiagnostics diagnostics;
    /**
     * Entries are swapped for new objects rather than changed in place. Versions missing from a
     * later manifest stay in the map.
     */
    private final ConcurrentHashMap<String, MinecraftVersion> versions = new ConcurrentHashMap<>();

    public VersionCatalog(ManifestDownloader manifestDownloader,
                          ManifestParser manifestParser,
                          CompatibilityEngine compatibilityEngine,
                          InstallationVerifier installationVerifier,
                          VersionRepairService versionRepairService,
                          MirrorSelector mirrorSelector,
                          MetadataCache metadataCache,
                          MigrationAssistant migrationAssistant,
                          VersionDiagnostics diagnostics) {
        this.manifestDownloader = manifestDownloader;
        this.manifestParser = manifestParser;
        this.compatibilityEngine = compatibilityEngine;
        this.installationVerifier = installationVerifier;
        this.versionRepairService = versionRepairService;
        this.mirrorSelector = mirrorSelector;
        this.metadataCache = metadataCache;
        this.migrationAssistant = migrationAssistant;
        this.diagnostics = diagnostics;
    }

    public boolean refreshManifest() {
        log.info("Refreshing version manifest");
        // The URL passed here is non-blank whenever a mirror is selected, so ManifestDownloader's
        // own mirror setting is not used on this path.
        String url = mirrorSelector.getCurrentMirror() != null
            ? mirrorSelector.getCurrentMirror()
            : "https://piston-meta.mojang.com/mc/game/version_manifest.json";
        ManifestData data = manifestDownloader.downloadManifest(url);
        // A null download leaves the catalog unchanged, counts as an error and returns false.
        if (data == null) {
            diagnostics.recordError("ManifestDownloader", "No manifest from " + url);
            return false;
        }
        // Unparsable text gives an empty list, so the refresh still counts, changes no entries and
        // returns true.
        List<MinecraftVersion> parsed = manifestParser.parse(data);
        // Parsed entries replace existing ones with the same id, but keep the existing entry's
        // installed state.
        for (MinecraftVersion v : parsed) {
            // For example, an installed entry for "1.20" meeting a fresh record with installed
            // false stores the fresh type and date with installed still true.
            versions.merge(v.id(), v, (old, fresh) -> new MinecraftVersion(fresh.id(), fresh.releaseType(),
                fresh.releaseDate(), old.installed(), fresh.heroCompatible()));
        }
        diagnostics.recordRefresh();
        log.info("Manifest refreshed: {} versions loaded", parsed.size());
        return true;
    }

    public MinecraftVersion getVersion(String id) {
        if (id == null) return null;
        return versions.get(id);
    }

    public List<MinecraftVersion> allVersions() {
        return List.copyOf(versions.values());
    }

    public List<MinecraftVersion> getCompatibleVersions(String loader) {
        if (loader == null) return List.of();
        // Only entries flagged hero-compatible, which the parser sets for release-type versions,
        // are passed to the compatibility engine.
        return versions.values().stream()
            .filter(v -> v.heroCompatible() && compatibilityEngine.checkLoaderCompatibility(v.id(), loader))
            .toList();
    }

    public boolean installVersion(String versionId) {
        if (versionId == null || versionId.isBlank()) return false;
        log.info("Installing version: {}", versionId);
        MinecraftVersion existing = versions.get(versionId);
        // Installing an already installed version returns false and only counts a failed install.
        if (existing != null && existing.installed()) {
            log.warn("Version already installed: {}", versionId);
            diagnostics.recordInstall(versionId, false);
            return false;
        }
        // An id unknown to the catalog is installed with type "release", date "unknown" and no
        // hero compatibility.
        MinecraftVersion updated = new MinecraftVersion(versionId,
            existing != null ? existing.releaseType() : "release",
            existing != null ? existing.releaseDate() : "unknown",
            true,
            existing != null && existing.heroCompatible());
        // Each store succeeds only if the map still holds what was read: putIfAbsent needs the key
        // absent, and replace needs an entry equal to existing.
        boolean stored = existing == null
            ? versions.putIfAbsent(versionId, updated) == null
            : versions.replace(versionId, existing, updated);
        // When another thread changed the entry first, the call starts over with fresh state. If
        // that thread installed the version, the retry reports it as already installed.
        if (!stored) return installVersion(versionId);
        diagnostics.recordInstall(versionId, true);
        return true;
    }

    public InstallStatus verifyInstallation(String versionId) {
        return installationVerifier.verify(versionId);
    }

    public boolean repairVersion(String versionId) {
        return versionRepairService.repair(versionId);
    }

    public VersionMetadata getMetadata(String versionId) {
        if (versionId == null) return null;
        String cached = metadataCache.get("meta:" + versionId);
        if (cached != null) {
            log.debug("Metadata cache hit for: {}", versionId);
        }
        // The metadata is assembled from the parser's id-based values and the compatibility
        // engine's Java and loader answers.
        String assetIndex = manifestParser.getAssetIndex(versionId);
        List<String> libraries = manifestParser.getLibraries(versionId);
        String mainClass = manifestParser.getMainClass(versionId);
        String minJava = compatibilityEngine.getMinJavaVersion(versionId);
        String maxJava = compatibilityEngine.getMaxJavaVersion(versionId);
        List<String> loaders = compatibilityEngine.getCompatibleLoaders(versionId);
        return new VersionMetadata(assetIndex, libraries, mainClass, minJava, maxJava, loaders);
    }

    public MirrorSelector mirrorSelector() {
        return mirrorSelector;
    }
}
