package com.mivetix.modules.marketplace.resolver;

import com.mivetix.api.version.MinecraftVersion;
import com.mivetix.common.util.Version;
import com.mivetix.modules.marketplace.model.Package;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolves semantic version queries against a set of packages.
 *
 * <p>Given a package, finds the best version that satisfies a requirement
 * and checks Minecraft version compatibility.
 */
public final class VersionResolver {

    /**
     * Finds the latest version of a package that meets the minimum requirement.
     *
     * @param packageId   the package identifier
     * @param minVersion  minimum version required
     * @param available   candidate packages (can contain multiple versions)
     * @return best matching package, or empty if none satisfies the requirement
     */
    public Optional<Package> findBestVersion(
            String packageId,
            Version minVersion,
            List<Package> available) {

        Objects.requireNonNull(packageId, "packageId");
        Objects.requireNonNull(minVersion, "minVersion");
        Objects.requireNonNull(available, "available");

        // The minimum is inclusive, and only entries whose id matches are ranked. An empty result
        // means no copy is new enough.
        return available.stream()
                .filter(p -> p.id().equals(packageId))
                .filter(p -> p.version().compareTo(minVersion) >= 0)
                .max(Comparator.comparing(Package::version));
    }

    /**
     * Finds the latest available version of a package without a minimum requirement.
     */
    public Optional<Package> findAnyVersion(String packageId, List<Package> available) {
        Objects.requireNonNull(packageId, "packageId");
        Objects.requireNonNull(available, "available");

        return available.stream()
                .filter(p -> p.id().equals(packageId))
                .max(Comparator.comparing(Package::version));
    }

    /**
     * Checks if a package version is compatible with a specific Minecraft version.
     */
    public boolean isCompatible(Package pkg, MinecraftVersion mcVersion) {
        Objects.requireNonNull(pkg, "pkg");
        Objects.requireNonNull(mcVersion, "mcVersion");

        // An empty supported list places no limit on the game version.
        if (pkg.supportedVersions().isEmpty()) {
            return true; // no restrictions
        }

        String mcId = mcVersion.id();

        // Exact match
        if (pkg.supportedVersions().contains(mcId)) {
            return true;
        }

        // Check if any supported version matches the version family
        // e.g. package supports "1.20.*" and we have "1.20.1"
        String versionString = mcVersion.major() + "." + mcVersion.minor()
                + (mcVersion.patch() > 0 ? "." + mcVersion.patch() : "");

        if (pkg.supportedVersions().contains(versionString)) {
            return true;
        }

        String versionStringMinor = mcVersion.major() + "." + mcVersion.minor();
        if (pkg.supportedVersions().contains(versionStringMinor)) {
            return true;
        }

        // Check wildcard patterns
        for (String supported : pkg.supportedVersions()) {
            if (supported.endsWith(".x") || supported.endsWith(".*")) {
                // Cutting the two-character suffix turns "1.20.x" into "1.20", which matches both
                // "1.20" and "1.20.1".
                String prefix = supported.substring(0, supported.length() - 2);
                // Match whole version components only, so "1.2.x" does not match "1.20"
                if (versionString.equals(prefix) || versionString.startsWith(prefix + ".")
                        || versionStringMinor.equals(prefix) || versionStringMinor.startsWith(prefix + ".")) {
                    return true;
                }
            }
            // Check version range patterns like "1.20+"
            if (supported.endsWith("+")) {
                // "1.20+" matches any game version at or above 1.20, such as 1.21. The comparison
                // goes through Version rather than comparing text.
                String prefix = supported.substring(0, supported.length() - 1);
                Version supportedVer = Version.parse(prefix);
                Version currentVer = Version.parse(versionString);
                if (currentVer.compareTo(supportedVer) >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if a version satisfies a minimum version requirement.
     */
    public boolean satisfiesRequirement(Version actual, Version minimumRequired) {
        Objects.requireNonNull(actual, "actual");
        Objects.requireNonNull(minimumRequired, "minimumRequired");
        // Equal versions satisfy the requirement.
        return actual.compareTo(minimumRequired) >= 0;
    }
}
