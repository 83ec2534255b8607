package com.mivetix.modules.marketplace.model;

import com.mivetix.common.util.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Complete marketplace catalog with search, filter, and sort capabilities.
 *
 * <p>Uses a {@link LinkedHashMap} to preserve insertion order and provides efficient
 * lookups by package ID. Supports cached list generation for performance.</p>
 */
public final class Catalog {
    private final Map<String, Package> byId = new LinkedHashMap<>();
    /** The installed version of each id, kept when a newer release replaces the installed entry. */
    private final Map<String, Version> installedVersions = new HashMap<>();
    private List<Package> cachedList = Collections.emptyList();
    private boolean listDirty = false;

    // ── Mutation ────────────────────────────────────────────────

    /**
     * Adds a package to the catalog. Replaces any existing package with the same ID.
     *
     * @param pkg the package to add (must not be null)
     */
    public void add(Package pkg) {
        Objects.requireNonNull(pkg, "pkg");
        Version installedVersion = installedVersions.get(pkg.id());
        if (pkg.installed()) {
            installedVersions.put(pkg.id(), pkg.version());
        } else if (installedVersion != null && pkg.version().compareTo(installedVersion) <= 0) {
            installedVersions.remove(pkg.id());
        }
        byId.put(pkg.id(), pkg);
        listDirty = true;
    }

    /**
     * Removes a package by ID.
     *
     * @param id the package ID to remove
     */
    public void remove(String id) {
        Objects.requireNonNull(id, "id");
        installedVersions.remove(id);
        if (byId.remove(id) != null) {
            listDirty = true;
        }
    }

    /**
     * Looks up a package by ID.
     *
     * @param id the package ID
     * @return the package, or {@code null} if not found
     */
    public Package get(String id) {
        Objects.requireNonNull(id, "id");
        return byId.get(id);
    }

    /**
     * Returns an unmodifiable list of all packages in the catalog.
     */
    public List<Package> allPackages() {
        if (listDirty) {
            cachedList = List.copyOf(byId.values());
            listDirty = false;
        }
        return cachedList;
    }

    // ── Search ──────────────────────────────────────────────────

    /**
     * Searches packages by keyword across name, description, tags, and author.
     * Case-insensitive matching.
     *
     * @param query the search query
     * @return list of matching packages in catalog order, or all packages if the query is blank
     */
    public List<Package> search(String query) {
        if (query == null || query.isBlank()) {
            return allPackages();
        }
        String lower = query.toLowerCase();

        return allPackages().stream()
                .filter(pkg -> matchesQuery(pkg, lower))
                .collect(Collectors.toList());
    }

    private boolean matchesQuery(Package pkg, String lowerQuery) {
        if (pkg.name().toLowerCase().contains(lowerQuery)) return true;
        if (pkg.description().toLowerCase().contains(lowerQuery)) return true;
        for (String tag : pkg.tags()) {
            if (tag.toLowerCase().contains(lowerQuery)) return true;
        }
        return pkg.author().toLowerCase().contains(lowerQuery);
    }

    // ── Filter ──────────────────────────────────────────────────

    /**
     * Filters packages by type.
     *
     * @param type the package type
     * @return matching packages
     */
    public List<Package> filter(PackageType type) {
        Objects.requireNonNull(type, "type");
        return allPackages().stream()
                .filter(pkg -> pkg.type() == type)
                .collect(Collectors.toList());
    }

    // ── Sort ────────────────────────────────────────────────────

    /** Sort direction. */
    public enum SortDirection {
        ASCENDING, DESCENDING
    }

    /** Available sort attributes. */
    public enum SortAttribute {
        NAME, RATING, DOWNLOADS, LAST_UPDATED, SIZE
    }

    /**
     * Sorts packages by the given attribute and direction.
     *
     * @param attribute sort attribute
     * @param direction sort direction
     * @return sorted list of packages
     */
    public List<Package> sortBy(SortAttribute attribute, SortDirection direction) {
        Objects.requireNonNull(attribute, "attribute");
        Objects.requireNonNull(direction, "direction");

        Comparator<Package> comparator = switch (attribute) {
            case NAME -> Comparator.comparing(Package::name);
            case RATING -> Comparator.comparingDouble(Package::rating);
            case DOWNLOADS -> Comparator.comparingInt(Package::downloadCount);
            case LAST_UPDATED -> Comparator.comparing(Package::lastUpdated);
            case SIZE -> Comparator.comparingLong(Package::sizeBytes);
        };

        if (direction == SortDirection.DESCENDING) {
            comparator = comparator.reversed();
        }

        return allPackages().stream()
                .sorted(comparator)
                .collect(Collectors.toList());
    }

    // ── Featured and popular ────────────────────────────────────

    /**
     * Gets the top-rated packages.
     *
     * @param limit maximum number of results
     * @return top-rated packages (minimum 1 review)
     */
    public List<Package> getTopRated(int limit) {
        limit = Math.max(0, limit);
        return allPackages().stream()
                .filter(pkg -> pkg.reviewCount() > 0)
                .sorted(Comparator.comparingDouble(Package::rating).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Gets the most downloaded packages.
     *
     * @param limit maximum number of results
     * @return most downloaded packages
     */
    public List<Package> getMostDownloaded(int limit) {
        limit = Math.max(0, limit);
        return allPackages().stream()
                .sorted(Comparator.comparingInt(Package::downloadCount).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Gets packages by a specific author.
     *
     * @param authorId author ID (case-insensitive)
     * @return packages by the author
     */
    public List<Package> getByAuthor(String authorId) {
        Objects.requireNonNull(authorId, "authorId");
        String lower = authorId.toLowerCase();
        return allPackages().stream()
                .filter(pkg -> pkg.author().toLowerCase().equals(lower))
                .collect(Collectors.toList());
    }

    /**
     * Gets packages that have updates available (installed version < catalog version).
     *
     * @return packages with available updates
     */
    public List<Package> getUpdates() {
        List<Package> updates = new ArrayList<>();
        for (Package latest : allPackages()) {
            Version installedVersion = installedVersions.get(latest.id());
            if (installedVersion != null && latest.version().compareTo(installedVersion) > 0) {
                updates.add(latest);
            }
        }
        return Collections.unmodifiableList(updates);
    }

    // ── Stats ───────────────────────────────────────────────────

    /** Returns the total number of packages in the catalog. */
    public int size() {
        return byId.size();
    }

    /** Returns {@code true} if the catalog is empty. */
    public boolean isEmpty() {
        return byId.isEmpty();
    }

    /** Removes all packages from the catalog. */
    public void clear() {
        byId.clear();
        installedVersions.clear();
        cachedList = Collections.emptyList();
        listDirty = false;
    }
}
