/*
 * Keeps a catalogue of shader packs in a concurrent map keyed by an id derived from name and
 * version. Entries are immutable records: every change (enable, rating, favorite, reinstall)
 * builds a copy and puts it back under the same key. scanDirectory reads a folder's direct
 * children, registering folder packs from their shader.properties while only reporting zip files,
 * and installFromZip registers a zip with properties read from inside the archive. Uninstalling
 * and clearing touch only the map, never files on disk.
 */
package com.mivetix.modules.shader.library;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ShaderLibrary {

    /**
     * Each get-then-put in this class is two separate map operations, not one atomic step.
     */
    private final Map<String, ShaderEntry> shaders = new ConcurrentHashMap<>();

    /**
     * Immutable description of one pack; each with* method copies every field but one, and the
     * copy only takes effect once stored back in the map.
     */
    public record ShaderEntry(
            String id, String name, String version, String author, String description,
            Path filePath, boolean installed, boolean enabled,
            String format,
            List<String> features, List<String> tags,
            List<String> supportedVersions, long fileSize,
            LocalDateTime installedDate,
            int rating, boolean favorite, int downloads,
            String thumbnail, List<String> mcVersionCompatible) {

        public ShaderEntry withInstalled(boolean installed) {
            return new ShaderEntry(id, name, version, author, description, filePath,
                    installed, enabled, format, features, tags, supportedVersions,
                    fileSize, installedDate, rating, favorite, downloads, thumbnail,
                    mcVersionCompatible);
        }

        public ShaderEntry withEnabled(boolean enabled) {
            return new ShaderEntry(id, name, version, author, description, filePath,
                    installed, enabled, format, features, tags, supportedVersions,
                    fileSize, installedDate, rating, favorite, downloads, thumbnail,
                    mcVersionCompatible);
        }

        /**
         * Clamps to 1..5, so 0 becomes 1 and 9 becomes 5; new entries start at rating 0, a value
         * this method never produces.
         */
        public ShaderEntry withRating(int rating) {
            return new ShaderEntry(id, name, version, author, description, filePath,
                    installed, enabled, format, features, tags, supportedVersions,
                    fileSize, installedDate, Math.clamp(rating, 1, 5), favorite, downloads,
                    thumbnail, mcVersionCompatible);
        }

        public ShaderEntry withFavorite(boolean favorite) {
            return new ShaderEntry(id, name, version, author, description, filePath,
                    installed, enabled, format, features, tags, supportedVersions,
                    fileSize, installedDate, rating, favorite, downloads, thumbnail,
                    mcVersionCompatible);
        }
    }

    public record ShaderComparison(List<String> commonFeatures,
                                    List<String> onlyAFeatures,
                                    List<String> onlyBFeatures) {}

    // --- Directory scanning ---

    public List<ShaderEntry> scanDirectory(Path dir) {
        // Only direct children are examined; a missing dir gives an empty list, and an I/O error
        // mid-scan gives a partial list rather than an exception.
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        List<ShaderEntry> found = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    scanShaderDirectory(entry).ifPresent(found::add);
                } else if (entry.toString().toLowerCase().endsWith(".zip")) {
                    // Zip entries are returned to the caller but, unlike folder entries, not added
                    // to the map.
                    scanShaderZip(entry).ifPresent(found::add);
                }
            }
        } catch (IOException e) {
            System.err.println("[ShaderLibrary] Error scanning directory: " + e.getMessage());
        }
        return found;
    }

    private Optional<ShaderEntry> scanShaderDirectory(Path dir) {
        // shaders/shader.properties wins over a root shader.properties; a folder with neither file
        // and no shaders subfolder is not treated as a pack.
        Path propsPath = dir.resolve("shaders").resolve("shader.properties");
        Path altPropsPath = dir.resolve("shader.properties");
        Path shadersDir = dir.resolve("shaders");
        boolean hasShadersFolder = Files.isDirectory(shadersDir);
        boolean hasProperties = Files.exists(propsPath) || Files.exists(altPropsPath);

        if (!hasShadersFolder && !hasProperties) return Optional.empty();

        Path effectiveProps = Files.exists(propsPath) ? propsPath : altPropsPath;

        String name = dir.getFileName().toString();
        String version = "1.0.0";
        String author = "Unknown";
        String description = "";
        List<String> features = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        List<String> supportedVersions = new ArrayList<>();

        // If load throws, none of the assignments below it run, so every field keeps its default
        // instead of a mix of defaults and file values.
        if (Files.exists(effectiveProps)) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(effectiveProps)) {
                props.load(in);
                name = props.getProperty("name", name);
                version = props.getProperty("version", version);
                author = props.getProperty("author", author);
                description = props.getProperty("description", description);
                String featuresStr = props.getProperty("features", "");
                if (!featuresStr.isEmpty()) {
                    features = List.of(featuresStr.split(",\\s*"));
                }
                String tagsStr = props.getProperty("tags", "");
                if (!tagsStr.isEmpty()) {
                    tags = List.of(tagsStr.split(",\\s*"));
                }
                String versionsStr = props.getProperty("supportedVersions", "");
                if (!versionsStr.isEmpty()) {
                    supportedVersions = List.of(versionsStr.split(",\\s*"));
                }
            } catch (IOException e) {
                // Use defaults
            }
        }

        // fileSize sums every regular file under the folder, unreadable ones counting 0;
        // installedDate is the folder's last-modified time, or now when its attributes cannot be
        // read.
        long fileSize = 0;
        LocalDateTime installedDate = LocalDateTime.now();
        try {
            try (Stream<Path> walk = Files.walk(dir)) {
                fileSize = walk
                        .filter(Files::isRegularFile)
                        .mapToLong(p -> {
                            try { return Files.size(p); } catch (IOException e) { return 0; }
                        }).sum();
            }
            var attrs = Files.readAttributes(dir, BasicFileAttributes.class);
            installedDate = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(attrs.lastModifiedTime().toMillis()),
                    ZoneId.systemDefault());
        } catch (IOException e) {
            // Ignore
        }

        // An id already in the map returns the stored entry untouched, so rescanning never
        // refreshes metadata or resets enabled, rating or favorite.
        String id = computeId(name, version);
        ShaderEntry existing = shaders.get(id);
        if (existing != null) return Optional.of(existing);

        ShaderEntry entry = new ShaderEntry(id, name, version, author, description,
                dir, true, false, "FOLDER", features, tags, supportedVersions,
                fileSize, installedDate, 0, false, 0, "", List.of());
        shaders.put(id, entry);
        return Optional.of(entry);
    }

    private Optional<ShaderEntry> scanShaderZip(Path zipFile) {
        // Derive metadata from the file name only
        String fileName = zipFile.getFileName().toString();
        String baseName = fileName.replaceAll("(?i)\\.zip$", "");

        long fileSize = 0;
        try { fileSize = Files.size(zipFile); } catch (IOException e) { /* ignore */ }

        // Uses the fixed version 1.0.0, so its id matches the one installFromZip gives the same
        // file.
        ShaderEntry entry = new ShaderEntry(computeId(baseName, "1.0.0"),
                baseName, "1.0.0", "Unknown", "", zipFile,
                false, false, "ZIP", List.of(), List.of(),
                List.of(), fileSize, LocalDateTime.now(), 0, false, 0, "", List.of());
        return Optional.of(entry);
    }

    // --- Installation ---

    public ShaderEntry installFromZip(Path zipFile) {
        String fileName = zipFile.getFileName().toString();
        String baseName = fileName.replaceAll("(?i)\\.zip$", "");
        String id = computeId(baseName, "1.0.0");

        long fileSize = 0;
        try { fileSize = Files.size(zipFile); } catch (IOException e) { /* ignore */ }

        // Overwrites any entry with the same id, resetting enabled, rating and favorite. Because
        // the version is always 1.0.0, every zip with a given base name shares one id. Features
        // and supported versions are those the pack's shader.properties lists.
        Properties props = readZipProperties(zipFile);
        List<String> versions = splitList(props.getProperty("supportedVersions", ""));
        // One versions list fills both supportedVersions and mcVersionCompatible; the entry is
        // tagged "installed" and starts with downloads 1, where scanned entries start at 0.
        ShaderEntry entry = new ShaderEntry(id, baseName, "1.0.0", "Unknown", "",
                zipFile, true, false, "ZIP", detectFeatures(props),
                List.of("installed"), versions,
                fileSize, LocalDateTime.now(), 0, false, 1, "",
                versions);
        shaders.put(id, entry);
        return entry;
    }

    private List<String> detectFeatures(Properties props) {
        return splitList(props.getProperty("features", ""));
    }

    /** Splits as scanShaderDirectory does: "ssao, bloom,pbr" gives [ssao, bloom, pbr]. */
    private static List<String> splitList(String value) {
        return value.isEmpty() ? List.of() : List.of(value.split(",\\s*"));
    }

    /**
     * The zip's shaders/shader.properties, or a root shader.properties; empty when it has
     * neither or cannot be read.
     */
    private static Properties readZipProperties(Path zipFile) {
        Properties props = new Properties();
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            ZipEntry entry = zip.getEntry("shaders/shader.properties");
            if (entry == null) entry = zip.getEntry("shader.properties");
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    props.load(in);
                }
            }
        } catch (IOException e) {
            // No properties: no features and no version list
        }
        return props;
    }

    // --- Uninstall ---

    public boolean uninstall(String id) {
        // Removes only the map entry and reports whether one existed.
        return shaders.remove(id) != null;
    }

    // --- Enable / Disable ---

    public boolean enable(String id) {
        // Returns false for an unknown id or one already enabled. Otherwise every other enabled
        // entry is switched off first, so a call running alone leaves this as the only enabled
        // entry.
        ShaderEntry existing = shaders.get(id);
        if (existing != null && !existing.enabled()) {
            // Disable all others first, then enable this one
            shaders.forEach((k, v) -> {
                if (v.enabled() && !k.equals(id)) {
                    shaders.put(k, v.withEnabled(false));
                }
            });
            shaders.put(id, existing.withEnabled(true));
            return true;
        }
        return false;
    }

    /**
     * Returns false when the id is unknown or the entry is already disabled.
     */
    public boolean disable(String id) {
        ShaderEntry existing = shaders.get(id);
        if (existing != null && existing.enabled()) {
            shaders.put(id, existing.withEnabled(false));
            return true;
        }
        return false;
    }

    // --- Query ---

    public Optional<ShaderEntry> get(String id) {
        return Optional.ofNullable(shaders.get(id));
    }

    public List<ShaderEntry> getAll() {
        // An immutable snapshot in no particular order.
        return List.copyOf(shaders.values());
    }

    public List<ShaderEntry> getEnabled() {
        return shaders.values().stream()
                .filter(ShaderEntry::enabled)
                .toList();
    }

    public List<ShaderEntry> getFavorites() {
        return shaders.values().stream()
                .filter(ShaderEntry::favorite)
                .toList();
    }

    /**
     * Case-insensitive substring match over name, author, description, tags, features and id, but
     * not version or format; an empty query matches every entry and a null query throws.
     */
    public List<ShaderEntry> search(String query) {
        String lower = query.toLowerCase();
        return shaders.values().stream()
                .filter(e ->
                        e.name().toLowerCase().contains(lower) ||
                        e.author().toLowerCase().contains(lower) ||
                        e.description().toLowerCase().contains(lower) ||
                        e.tags().stream().anyMatch(t -> t.toLowerCase().contains(lower)) ||
                        e.features().stream().anyMatch(f -> f.toLowerCase().contains(lower)) ||
                        e.id().toLowerCase().contains(lower))
                .toList();
    }

    // --- Update metadata ---

    public void setRating(String id, int rating) {
        // An unknown id is ignored without any signal.
        ShaderEntry existing = shaders.get(id);
        if (existing != null) {
            shaders.put(id, existing.withRating(rating));
        }
    }

    public void setFavorite(String id, boolean favorite) {
        ShaderEntry existing = shaders.get(id);
        if (existing != null) {
            shaders.put(id, existing.withFavorite(favorite));
        }
    }

    public Set<String> getTags() {
        // Union of the tags of all entries, with duplicates merged.
        Set<String> allTags = new HashSet<>();
        for (ShaderEntry e : shaders.values()) {
            allTags.addAll(e.tags());
        }
        return Collections.unmodifiableSet(allTags);
    }

    // --- Comparison ---

    public ShaderComparison compareShaders(String id1, String id2) {
        // An unknown id counts as a pack with no features. With A [ssao, bloom] and B [bloom, pbr]
        // the result is common [bloom], onlyA [ssao], onlyB [pbr]; the lists come from hash sets,
        // so their order is unspecified and repeated features collapse.
        ShaderEntry a = shaders.get(id1);
        ShaderEntry b = shaders.get(id2);

        Set<String> featuresA = a != null ? new HashSet<>(a.features()) : Set.of();
        Set<String> featuresB = b != null ? new HashSet<>(b.features()) : Set.of();

        Set<String> commonFeatures = new HashSet<>(featuresA);
        commonFeatures.retainAll(featuresB);

        Set<String> onlyAFeatures = new HashSet<>(featuresA);
        onlyAFeatures.removeAll(featuresB);

        Set<String> onlyBFeatures = new HashSet<>(featuresB);
        onlyBFeatures.removeAll(featuresA);

        return new ShaderComparison(
                List.copyOf(commonFeatures),
                List.copyOf(onlyAFeatures),
                List.copyOf(onlyBFeatures));
    }

    // --- Counts ---

    public int getShaderCount() {
        return shaders.size();
    }

    public int getInstalledCount() {
        // Counts only map entries flagged installed, so zips seen only by scanDirectory are never
        // counted.
        return (int) shaders.values().stream().filter(ShaderEntry::installed).count();
    }

    // --- Utilities ---

    public void clear() {
        shaders.clear();
    }

    /**
     * Lowercases name_version, turns each non-alphanumeric character into "_" and collapses runs,
     * then appends the first 8 hex digits of a name-based (MD5) UUID of that text. "My Pack" with
     * "1.0.0" gives "my_pack_1_0_0_" plus those digits, and "my-pack" gives the same base and
     * therefore the same id. The base holds only ASCII, so the default charset that getBytes uses
     * does not change the result.
     */
    private String computeId(String name, String version) {
        String base = (name + "_" + version).toLowerCase()
                .replaceAll("[^a-z0-9]", "_").replaceAll("_+", "_");
        return base + "_" + UUID.nameUUIDFromBytes(base.getBytes()).toString().substring(0, 8);
    }
}
