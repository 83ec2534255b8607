package com.mivetix.modules.builder.blueprint;

import com.mivetix.modules.builder.litematic.LitematicParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Stores, searches and manages a library of blueprints.
 * Blueprints can be imported from .litematic files and tagged for easy retrieval.
 */
public final class BlueprintLibrary {

    /**
     * Both maps are keyed by blueprint id and are kept in step by add, remove and clear.
     * LinkedHashMap keeps first-insertion order, and getAll, search and the count maps follow that
     * order. Replacing an id keeps its original position.
     */
    private final Map<String, Blueprint> blueprints = new LinkedHashMap<>();
    private final Map<String, Instant> accessTimes = new LinkedHashMap<>();
    private final LitematicParser litematicParser = new LitematicParser();

    private final int maxRecentlyUsed = 50;

    /**
     * An existing entry with the same id is replaced, and adding counts as a use for
     * getRecentlyUsed.
     */
    public void add(Blueprint blueprint) {
        blueprints.put(blueprint.id(), blueprint);
        accessTimes.put(blueprint.id(), Instant.now());
    }

    public boolean remove(String id) {
        accessTimes.remove(id);
        return blueprints.remove(id) != null;
    }

    /**
     * Only a hit refreshes the access time, so lookups of unknown ids do not create entries.
     */
    public Optional<Blueprint> get(String id) {
        Blueprint bp = blueprints.get(id);
        if (bp != null) {
            accessTimes.put(id, Instant.now());
        }
        return Optional.ofNullable(bp);
    }

    public List<Blueprint> search(String query) {
        // Unlike getByTag, a null or blank query returns everything, and the query is not trimmed.
        if (query == null || query.isBlank()) return getAll();
        String lower = query.toLowerCase();
        return blueprints.values().stream()
                .filter(bp -> matchesQuery(bp, lower))
                .toList();
    }

    /**
     * Search blueprints by tag (case-insensitive partial match).
     *
     * @param tag tag to search for
     * @return list of matching blueprints
     */
    public List<Blueprint> getByTag(String tag) {
        // A null or blank tag returns an empty list. The tag is trimmed, so " oak " matches "Oak".
        if (tag == null || tag.isBlank()) return List.of();
        String lower = tag.toLowerCase().trim();
        return blueprints.values().stream()
                .filter(bp -> bp.tags().stream()
                        .anyMatch(t -> t.toLowerCase().contains(lower)))
                .toList();
    }

    /**
     * Search blueprints by category (case-insensitive partial match).
     *
     * @param category category to search for
     * @return list of matching blueprints
     */
    public List<Blueprint> getByCategory(String category) {
        if (category == null || category.isBlank()) return List.of();
        String lower = category.toLowerCase().trim();
        return blueprints.values().stream()
                .filter(bp -> bp.category() != null
                        && bp.category().toLowerCase().contains(lower))
                .toList();
    }

    public List<Blueprint> getAll() {
        // Returns an unmodifiable snapshot. Later library changes do not show up in it.
        return List.copyOf(blueprints.values());
    }

    /**
     * The imported blueprint replaces any stored blueprint with the same id.
     */
    public Blueprint importLitematic(Path file) throws IOException {
        Blueprint blueprint = litematicParser.load(file);
        add(blueprint);
        return blueprint;
    }

    public void exportLitematic(Blueprint blueprint, Path outputDir) throws IOException {
        Files.createDirectories(outputDir);
        // Example: the name "My House #2" becomes "My_House__2.litematic". Distinct names can
        // sanitize to the same file and overwrite each other.
        litematicParser.save(blueprint,
                outputDir.resolve(sanitizeFilename(blueprint.name()) + ".litematic"));
    }

    /**
     * Get the most recently used blueprints, ordered from newest to oldest.
     *
     * @param limit maximum number of results to return
     * @return list of recently used blueprints
     */
    public List<Blueprint> getRecentlyUsed(int limit) {
        // Results are sorted newest access first. A limit of 0 gives an empty list, and a negative
        // limit makes Stream.limit throw IllegalArgumentException.
        int effectiveLimit = Math.min(limit, blueprints.size());
        return accessTimes.entrySet().stream()
                .sorted(Map.Entry.<String, Instant>comparingByValue().reversed())
                .limit(effectiveLimit)
                .map(e -> blueprints.get(e.getKey()))
                .filter(bp -> bp != null)
                .toList();
    }

    /**
     * Duplicate a blueprint by cloning it and adding the clone to the library.
     *
     * @param sourceId ID of the blueprint to duplicate
     * @return ID of the duplicated blueprint, or null if the source was not found
     */
    public String duplicate(String sourceId) {
        Blueprint source = blueprints.get(sourceId);
        if (source == null) return null;
        // The returned id is whatever the clone carries, and add replaces any entry already stored
        // under that id.
        Blueprint duplicate = source.clone();
        add(duplicate);
        return duplicate.id();
    }

    /**
     * Get the total number of blueprints in the library.
     *
     * @return count of stored blueprints
     */
    public int size() {
        return blueprints.size();
    }

    /**
     * Check if the library is empty.
     *
     * @return true if no blueprints are stored
     */
    public boolean isEmpty() {
        return blueprints.isEmpty();
    }

    public void loadFromDirectory(Path directory) throws IOException {
        // A missing directory is a no-op. Only direct children ending in ".blueprint"
        // (case-sensitive) are read. One bad file is logged and skipped without stopping the rest.
        // When two files share an id, the later one listed wins.
        if (!Files.isDirectory(directory)) return;
        try (Stream<Path> files = Files.list(directory)) {
            files.filter(f -> f.toString().endsWith(".blueprint"))
                    .forEach(f -> {
                        try {
                            Blueprint bp = Blueprint.load(f);
                            add(bp);
                        } catch (IOException e) {
                            System.err.println("BlueprintLibrary: Failed to load " + f + ": " + e.getMessage());
                        }
                    });
        }
    }

    public void saveAll(Path directory) throws IOException {
        Files.createDirectories(directory);
        // The first failing save aborts the loop, and the exception propagates, leaving the
        // remaining blueprints unsaved.
        for (Blueprint bp : blueprints.values()) {
            bp.save(directory);
        }
    }

    public void clear() {
        blueprints.clear();
        accessTimes.clear();
    }

    /**
     * Find blueprints created by a specific author (case-insensitive partial match).
     *
     * @param author author name to search for
     * @return list of blueprints by matching authors
     */
    public List<Blueprint> getByAuthor(String author) {
        if (author == null || author.isBlank()) return List.of();
        String lower = author.toLowerCase().trim();
        return blueprints.values().stream()
                .filter(bp -> bp.author() != null
                        && bp.author().toLowerCase().contains(lower))
                .toList();
    }

    /**
     * Get count of blueprints per tag (lower-cased).
     *
     * @return map of tag → count
     */
    public Map<String, Long> getTagCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Blueprint bp : blueprints.values()) {
            for (String tag : bp.tags()) {
                // Counts are per tag occurrence after lower-casing. A blueprint tagged both "Tree"
                // and "tree" adds 2 to "tree".
                counts.merge(tag.toLowerCase(), 1L, Long::sum);
            }
        }
        return counts;
    }

    /**
     * Get count of blueprints per category.
     *
     * @return map of category → count
     */
    public Map<String, Long> getCategoryCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Blueprint bp : blueprints.values()) {
            // Null or blank categories are left out of the counts.
            if (bp.category() != null && !bp.category().isBlank()) {
                counts.merge(bp.category().toLowerCase(), 1L, Long::sum);
            }
        }
        return counts;
    }

    /**
     * Sort all blueprints by name (case-insensitive).
     *
     * @param ascending true for A-Z, false for Z-A
     * @return sorted list of blueprints
     */
    public List<Blueprint> sortByName(boolean ascending) {
        Comparator<Blueprint> cmp =
                Comparator.comparing(bp -> bp.name().toLowerCase());
        if (!ascending) cmp = cmp.reversed();
        return blueprints.values().stream().sorted(cmp).toList();
    }

    /**
     * Sort blueprints by last-modified date.
     *
     * @param ascending true for oldest first, false for newest first
     * @return sorted list of blueprints
     */
    public List<Blueprint> sortByDate(boolean ascending) {
        Comparator<Blueprint> cmp =
                Comparator.comparing(Blueprint::modified);
        if (!ascending) cmp = cmp.reversed();
        return blueprints.values().stream().sorted(cmp).toList();
    }

    /**
     * Sort blueprints by size (total block count).
     *
     * @param ascending true for smallest first, false for largest first
     * @return sorted list of blueprints
     */
    public List<Blueprint> sortBySize(boolean ascending) {
        Comparator<Blueprint> cmp =
                Comparator.comparingLong(Blueprint::totalBlocks);
        if (!ascending) cmp = cmp.reversed();
        return blueprints.values().stream().sorted(cmp).toList();
    }

    /**
     * The caller passes an already lower-cased query. Name, description and author must be
     * non-null, while category is null-checked.
     */
    private boolean matchesQuery(Blueprint bp, String lower) {
        if (bp.name().toLowerCase().contains(lower)) return true;
        if (bp.description().toLowerCase().contains(lower)) return true;
        if (bp.author().toLowerCase().contains(lower)) return true;
        if (bp.category() != null && bp.category().toLowerCase().contains(lower)) return true;
        for (String tag : bp.tags()) {
            if (tag.toLowerCase().contains(lower)) return true;
        }
        return false;
    }

    private static String sanitizeFilename(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_". This
        // also replaces path separators, so the file stays inside outputDir.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
