package com.mivetix.modules.marketplace.model;

import com.mivetix.common.util.Version;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A marketplace package (mod, datapack, theme, etc.).
 *
 * <p>Packages are the core unit of distribution in the marketplace ecosystem. Each package
 * has a version, dependency requirements, and metadata for display in the catalog.</p>
 *
 * <p>All fields are final; collections are exposed as unmodifiable views.</p>
 */
public final class Package {
    private final String id;
    private final String name;
    private final PackageType type;
    private final Version version;
    private final String author;
    private final String description;
    private final String downloadUrl;
    private final String iconUrl;
    private final Map<String, Version> dependencies;
    private final Set<String> supportedVersions;
    private final double rating;
    private final int reviewCount;
    private final int downloadCount;
    private final boolean installed;
    private final Instant lastUpdated;
    private final long sizeBytes;
    private final List<String> tags;
    private final String license;

    /**
     * Creates a new marketplace package.
     *
     * @param id unique identifier
     * @param name display name
     * @param type package type
     * @param version package version
     * @param author author name or ID
     * @param description package description
     * @param downloadUrl download URL
     * @param iconUrl icon image URL
     * @param dependencies required dependencies (package ID → version)
     * @param supportedVersions game versions this package supports
     * @param rating average rating (clamped to 0.0–5.0)
     * @param reviewCount number of reviews
     * @param downloadCount total download count
     * @param installed whether this package is currently installed
     * @param lastUpdated last update timestamp (defaults to the epoch)
     * @param sizeBytes download size in bytes
     * @param tags searchable tags
     * @param license license type (e.g., "MIT", "GPL-3.0")
     */
    public Package(String id, String name, PackageType type, Version version,
                   String author, String description, String downloadUrl, String iconUrl,
                   Map<String, Version> dependencies, Set<String> supportedVersions,
                   double rating, int reviewCount, int downloadCount, boolean installed,
                   Instant lastUpdated, long sizeBytes, List<String> tags, String license) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = Objects.requireNonNull(name, "name");
        this.type = Objects.requireNonNull(type, "type");
        this.version = Objects.requireNonNull(version, "version");
        this.author = Objects.requireNonNullElse(author, "");
        this.description = Objects.requireNonNullElse(description, "");
        this.downloadUrl = Objects.requireNonNullElse(downloadUrl, "");
        this.iconUrl = Objects.requireNonNullElse(iconUrl, "");
        this.dependencies = dependencies == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(dependencies);
        this.supportedVersions = supportedVersions == null ? Collections.emptySet()
                : Collections.unmodifiableSet(supportedVersions);
        this.rating = Math.clamp(rating, 0.0, 5.0);
        this.reviewCount = Math.max(0, reviewCount);
        this.downloadCount = Math.max(0, downloadCount);
        this.installed = installed;
        this.lastUpdated = lastUpdated != null ? lastUpdated : Instant.EPOCH;
        this.sizeBytes = Math.max(0L, sizeBytes);
        this.tags = tags == null ? Collections.emptyList() : Collections.unmodifiableList(tags);
        this.license = Objects.requireNonNullElse(license, "");
    }

    // ── Accessors ───────────────────────────────────────────────
    public String id() { return id; }
    public String name() { return name; }
    public PackageType type() { return type; }
    public Version version() { return version; }
    public String author() { return author; }
    public String description() { return description; }
    public String downloadUrl() { return downloadUrl; }
    public String iconUrl() { return iconUrl; }
    public Map<String, Version> dependencies() { return dependencies; }
    public Set<String> supportedVersions() { return supportedVersions; }
    public double rating() { return rating; }
    public int reviewCount() { return reviewCount; }
    public int downloadCount() { return downloadCount; }
    public boolean installed() { return installed; }
    public Instant lastUpdated() { return lastUpdated; }
    public long sizeBytes() { return sizeBytes; }
    public List<String> tags() { return tags; }
    public String license() { return license; }

    // ── Immutable update helpers ────────────────────────────────

    /**
     * Creates a copy with an updated installed status.
     *
     * @param installed whether the package is installed
     * @return a new Package instance with the installed status updated
     */
    public Package withInstalled(boolean installed) {
        return new Package(id, name, type, version, author, description,
                downloadUrl, iconUrl, dependencies, supportedVersions,
                rating, reviewCount, downloadCount, installed,
                lastUpdated, sizeBytes, tags, license);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Package p)) return false;
        return id.equals(p.id) && version.equals(p.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @Override
    public String toString() {
        return "Package{id='" + id + "', name='" + name + "', version=" + version + "}";
    }
}
