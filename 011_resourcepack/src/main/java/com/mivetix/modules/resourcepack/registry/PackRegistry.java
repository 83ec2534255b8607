/*
 * Keeps an in-memory map of resource pack descriptors, keyed by an id built from each pack's
 * folder or ZIP name, and fills it from disk. scanDirectory lists candidate packs: folders with a
 * root pack.mcmeta, and .zip files with a top-level pack.mcmeta entry. createDescriptor then turns
 * each candidate into a descriptor with metadata, size, asset count and keyword tags. register,
 * scanAndRegister and refreshAll write those descriptors into the shared map. startWatching runs a
 * background rescan every five seconds that registers new packs, drops missing ones and reports
 * the changed paths to a callback.
 */
package com.mivetix.modules.resourcepack.registry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.stream.Stream;

/**
 * Pack registry.
 * Stores pack metadata, supports scanning directories and ZIPs,
 * and can periodically rescan a directory to keep the registry up to date.
 */
public class PackRegistry {

    /**
     * Default Gson instance, used here only to parse pack.mcmeta text into a JsonObject.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Keyed by sanitized id, so two packs whose names sanitize alike overwrite each other: a
     * folder "My Pack" and a file "my_pack.zip" both become "my_pack", and the later put wins.
     */
    private final Map<String, PackDescriptor> packs = new ConcurrentHashMap<>();
    /**
     * Created fresh by each startWatching call and shut down by stopWatching; null before the
     * first start.
     */
    private ScheduledExecutorService watcherExecutor;
    /**
     * startWatching clears this through stopWatching before adding, so after a call returns it
     * holds the one directory being watched.
     */
    private final Map<Path, ScheduledFuture<?>> watchers = new ConcurrentHashMap<>();
    /**
     * Receives the watched directory and every path added or removed in one tick.
     */
    private BiConsumer<Path, List<Path>> onChangeCallback;
    /**
     * Volatile so the watcher thread sees the false written by stopWatching; a tick that starts
     * after that returns at once.
     */
    private volatile boolean watching;

    // ==================== Scanning ====================

    public List<PackDescriptor> scanDirectory(Path dir) {
        // Same scan with no progress reporting.
        return scanDirectory(dir, null);
    }

    /**
     * Works in two passes, listing candidates first and then parsing them, so the total is known
     * up front. Before each parse the callback gets (i + 1, total), e.g. (1,3), (2,3), (3,3) for
     * three candidates. It is called even for a candidate that then fails to parse, so the result
     * can be shorter than total. Nothing is registered here.
     */
    public List<PackDescriptor> scanDirectory(Path dir, BiConsumer<Integer, Integer> progressCallback) {
        List<Path> packPaths = new ArrayList<>();

        // A missing path or a plain file yields an empty list rather than an exception.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }

        // Only direct children are examined; subfolders of subfolders are never searched.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    // A folder counts only if pack.mcmeta sits at its root.
                    if (Files.exists(entry.resolve("pack.mcmeta"))) {
                        packPaths.add(entry);
                    }
                } else if (entry.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    // A ZIP that cannot be opened counts as having no pack.mcmeta and is skipped.
                    if (hasPackMcmetaInZip(entry)) {
                        packPaths.add(entry);
                    }
                }
            }
        } catch (IOException e) {
            // A listing error drops any candidates already collected and returns nothing.
            return List.of();
        }

        List<PackDescriptor> results = new ArrayList<>();
        int total = packPaths.size();

        for (int i = 0; i < total; i++) {
            if (progressCallback != null) {
                progressCallback.accept(i + 1, total);
            }
            Path packPath = packPaths.get(i);
            // Null means the candidate failed to parse; it is left out of the results.
            PackDescriptor descriptor = createDescriptor(packPath);
            if (descriptor != null) {
                results.add(descriptor);
            }
        }

        return results;
    }

    // ==================== Registry Operations ====================

    public void register(PackDescriptor pack) {
        // Replaces any existing entry with the same id, including its enabled flag.
        packs.put(pack.id(), pack);
    }

    public void unregister(String id) {
        packs.remove(id);
    }

    public Optional<PackDescriptor> get(String id) {
        return Optional.ofNullable(packs.get(id));
    }

    public List<PackDescriptor> getAll() {
        // Snapshot copy, so later registry changes do not affect it; order follows the map's
        // iteration, not registration order.
        return List.copyOf(packs.values());
    }

    public List<PackDescriptor> getEnabled() {
        // Filters the live map; the returned list is unmodifiable.
        return packs.values().stream()
                .filter(PackDescriptor::enabled)
                .toList();
    }

    /**
     * Records are immutable, so the entry is replaced by a copy; returns false when the id is
     * unknown.
     */
    public boolean setEnabled(String id, boolean enabled) {
        PackDescriptor existing = packs.get(id);
        if (existing == null) {
            return false;
        }
        packs.put(id, existing.withEnabled(enabled));
        return true;
    }

    // ==================== Queries ====================

    public List<PackDescriptor> search(String query) {
        // Case-insensitive substring match over name, description and id; an empty query matches
        // every pack.
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        return packs.values().stream()
                .filter(p -> p.name().toLowerCase(Locale.ROOT).contains(lowerQuery)
                        || p.description().toLowerCase(Locale.ROOT).contains(lowerQuery)
                        || p.id().toLowerCase(Locale.ROOT).contains(lowerQuery))
                .toList();
    }

    /**
     * The version field holds pack_format, which is 1 when pack.mcmeta omits it.
     */
    public List<PackDescriptor> getByVersion(int packFormat) {
        return packs.values().stream()
                .filter(p -> p.version() == packFormat)
                .toList();
    }

    /**
     * Tags are stored lowercase by extractTags, so lowering the query lets "PvP" match the stored
     * "pvp"; this is an exact tag match, not a substring.
     */
    public List<PackDescriptor> getByTag(String tag) {
        String lowerTag = tag.toLowerCase(Locale.ROOT);
        return packs.values().stream()
                .filter(p -> p.tags().contains(lowerTag))
                .toList();
    }

    // ==================== Bulk Operations ====================

    public int scanAndRegister(Path dir) {
        // Descriptors from a scan are always enabled, so re-registering a known id resets a
        // disabled pack to enabled. The count includes such replacements.
        List<PackDescriptor> found = scanDirectory(dir);
        for (PackDescriptor descriptor : found) {
            register(descriptor);
        }
        return found.size();
    }

    public List<PackDescriptor> refreshAll() {
        // Iterates a snapshot, so removing entries inside the loop does not disturb it.
        List<PackDescriptor> current = getAll();
        List<PackDescriptor> refreshed = new ArrayList<>();

        for (PackDescriptor existing : current) {
            Path packPath = existing.path();
            // A pack whose path vanished is removed. One that exists but fails to parse keeps its
            // old entry and is not in the returned list. Refreshed entries keep the user's enabled
            // choice.
            if (Files.exists(packPath)) {
                PackDescriptor updated = createDescriptor(packPath);
                if (updated != null) {
                    updated = updated.withEnabled(existing.enabled());
                    packs.put(updated.id(), updated);
                    refreshed.add(updated);
                }
            } else {
                packs.remove(existing.id());
            }
        }

        return refreshed;
    }

    // ==================== Stats ====================

    public PackRegistryStats getStats() {
        long totalPacks = packs.size();
        long enabled = packs.values().stream().filter(PackDescriptor::enabled).count();
        long totalSize = packs.values().stream().mapToLong(PackDescriptor::sizeBytes).sum();
        long totalAssetCount = packs.values().stream().mapToLong(PackDescriptor::assetCount).sum();
        // Guards against division by zero; e.g. three packs with 10, 20 and 0 assets give 30 / 3 =
        // 10.0.
        double averageAssetCount = totalPacks > 0 ? (double) totalAssetCount / totalPacks : 0.0;

        return new PackRegistryStats(totalPacks, enabled, totalSize, averageAssetCount);
    }

    public int count() {
        return packs.size();
    }

    public void clear() {
        // Does not stop a running watcher, whose next tick re-registers every pack still found on
        // disk.
        packs.clear();
    }

    // ==================== Watching ====================

    public void startWatching(Path directory, BiConsumer<Path, List<Path>> onChange) {
        // Stopping first leaves only one scheduled scan and one executor alive.
        stopWatching();
        this.onChangeCallback = onChange;
        this.watching = true;
        // A daemon thread, so the watcher does not keep the JVM running.
        this.watcherExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pack-registry-watcher");
            t.setDaemon(true);
            return t;
        });

        // The first scan runs at once and then every five seconds; at a fixed rate a slow scan
        // delays the next run rather than overlapping it.
        ScheduledFuture<?> future = watcherExecutor.scheduleAtFixedRate(() -> {
            if (!watching) {
                return;
            }
            // Every exception is swallowed because one escaping the task would cancel all later
            // runs of scheduleAtFixedRate.
            try {
                // Taken before the scan so that packs missing from disk can be detected below.
                List<PackDescriptor> known = getAll();
                List<PackDescriptor> current = scanDirectory(directory);
                Set<String> currentIds = new LinkedHashSet<>();

                for (PackDescriptor pd : current) {
                    currentIds.add(pd.id());
                }

                List<Path> changed = new ArrayList<>();

                for (PackDescriptor pd : current) {
                    PackDescriptor existing = packs.get(pd.id());
                    // Only new ids, or ids whose loaded flag differs, count as changed. A known
                    // pack with the same flag is left as it is, so edits to its files or metadata
                    // are not picked up here.
                    if (existing == null || existing.loaded() != pd.loaded()) {
                        register(pd);
                        changed.add(pd.path());
                    }
                }

                // Any known id absent from this directory's scan is removed, including packs
                // registered from elsewhere.
                for (PackDescriptor pd : known) {
                    if (!currentIds.contains(pd.id())) {
                        unregister(pd.id());
                        changed.add(pd.path());
                    }
                }

                // The callback runs on the watcher thread, once per tick, with all changed paths
                // together.
                if (!changed.isEmpty() && onChangeCallback != null) {
                    onChangeCallback.accept(directory, changed);
                }
            } catch (Exception ignored) {
            }
        }, 0, 5, TimeUnit.SECONDS);

        // Lets stopWatching cancel this schedule later.
        watchers.put(directory, future);
    }

    public void stopWatching() {
        watching = false;
        for (ScheduledFuture<?> future : watchers.values()) {
            // cancel(false) lets a running tick finish; the shutdownNow below then interrupts it.
            future.cancel(false);
        }
        watchers.clear();
        // Skips shutdown when no watcher has been started or it is already shut down.
        if (watcherExecutor != null && !watcherExecutor.isShutdown()) {
            watcherExecutor.shutdownNow();
        }
    }

    // ==================== Internal ====================

    private PackDescriptor createDescriptor(Path packPath) {
        try {
            // A pack's kind is decided by its extension alone, compared case-insensitively.
            boolean isZip = packPath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
            String packName;
            final Path mcmetaPath;

            if (isZip) {
                packName = packPath.getFileName().toString();
                // Removes the last four characters whatever their case, e.g. "Cool Pack.ZIP"
                // becomes "Cool Pack".
                packName = packName.substring(0, packName.length() - 4);
                mcmetaPath = null;
            } else {
                packName = packPath.getFileName().toString();
                mcmetaPath = packPath.resolve("pack.mcmeta");
            }

            // The id is derived from the name, so the same file or folder always maps to the same
            // id.
            String id = sanitizeId(packName);

            JsonObject mcmetaJson = null;
            // Defaults kept when pack.mcmeta is missing or lacks these fields.
            String description = "A Resource Pack";
            int packFormat = 1;

            if (isZip) {
                // The ZIP is opened again here even though the scan already checked for the entry.
                try (ZipFile zip = new ZipFile(packPath.toFile())) {
                    ZipEntry mcmetaEntry = zip.getEntry("pack.mcmeta");
                    if (mcmetaEntry != null) {
                        String content = new String(zip.getInputStream(mcmetaEntry).readAllBytes(), StandardCharsets.UTF_8);
                        // Malformed JSON throws here; the outer catch turns that into a null
                        // descriptor.
                        mcmetaJson = GSON.fromJson(content, JsonObject.class);
                    }
                }
            } else if (Files.exists(mcmetaPath)) {
                String content = Files.readString(mcmetaPath, StandardCharsets.UTF_8);
                mcmetaJson = GSON.fromJson(content, JsonObject.class);
            }

            // If "pack" is not a JSON object, getAsJsonObject throws and the whole pack is
            // rejected.
            if (mcmetaJson != null && mcmetaJson.has("pack")) {
                JsonObject packObj = mcmetaJson.getAsJsonObject("pack");
                if (packObj.has("pack_format")) {
                    // A non-numeric pack_format also throws and rejects the pack.
                    packFormat = packObj.get("pack_format").getAsInt();
                }
                if (packObj.has("description")) {
                    JsonElement descElem = packObj.get("description");
                    // Accepts a plain value or an object with a "text" field; any other shape
                    // keeps the default description.
                    if (descElem.isJsonPrimitive()) {
                        description = descElem.getAsString();
                    } else if (descElem.isJsonObject() && descElem.getAsJsonObject().has("text")) {
                        description = descElem.getAsJsonObject().get("text").getAsString();
                    }
                }
            }

            long sizeBytes = 0;
            int assetCount = 0;
            Set<String> supportedVersions = new LinkedHashSet<>();
            Set<String> tags = new LinkedHashSet<>();
            // ZIPs keep the current time; folders replace it with their file-system creation time.
            LocalDateTime createdAt = LocalDateTime.now();

            if (!isZip) {
                try {
                    // Size and date share one try, so a failure reading attributes leaves
                    // sizeBytes at 0 and createdAt at now.
                    BasicFileAttributes attrs = Files.readAttributes(packPath, BasicFileAttributes.class);
                    createdAt = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(attrs.creationTime().toMillis()),
                            ZoneId.systemDefault()
                    );
                    // Sum of every regular file anywhere under the pack folder.
                    sizeBytes = computeDirectorySize(packPath);
                } catch (IOException ignored) {
                }

                // Only count assets, not other pack directories.
                assetCount = countAssetsInDir(packPath);
                // supportedVersions holds only the pack_format as text.
                supportedVersions.add(String.valueOf(packFormat));
            } else {
                try {
                    // The size of the archive on disk, not of its unpacked contents.
                    sizeBytes = Files.size(packPath);
                } catch (IOException ignored) {
                }

                try (ZipFile zip = new ZipFile(packPath.toFile())) {
                    // ZIP entry names use forward slashes, so the prefix check finds files at any
                    // depth under assets.
                    assetCount = (int) zip.stream()
                            // Only count entries that live under assets/.
                            .filter(entry -> !entry.isDirectory() && entry.getName().startsWith("assets/"))
                            .count();
                } catch (IOException ignored) {
                }

                supportedVersions.add(String.valueOf(packFormat));
            }

            Path iconPath = null;
            if (!isZip) {
                // Only look for pack.png in the pack root.
                Path iconPng = packPath.resolve("pack.png");
                if (Files.exists(iconPng)) {
                    // Only folder packs get an icon; ZIP packs always have null.
                    iconPath = packPath.resolve("pack.png");
                }
            }

            tags.addAll(extractTags(packName, description));

            // New descriptors always start enabled and loaded; hasPackMcmeta reflects whether JSON
            // was parsed.
            return new PackDescriptor(
                    id,
                    packName,
                    description,
                    packFormat,
                    packPath,
                    iconPath,
                    true,
                    sizeBytes,
                    assetCount,
                    supportedVersions,
                    tags,
                    createdAt,
                    mcmetaJson != null,
                    true
            );
        } catch (Exception e) {
            // Any failure yields null, which every caller treats as "skip this pack".
            return null;
        }
    }

    private boolean hasPackMcmetaInZip(Path zipPath) {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            // Only a top-level entry counts; a ZIP whose files sit inside one wrapper folder is
            // not recognized.
            return zip.getEntry("pack.mcmeta") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unreadable files count as 0 bytes, and a walk that cannot start gives 0.
     */
    private long computeDirectorySize(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk
                    .filter(file -> Files.isRegularFile(file))
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException ex) {
                            return 0L;
                        }
                    })
                    .sum();
        } catch (IOException e) {
            return 0L;
        }
    }

    private int countAssetsInDir(Path dir) {
        // Files outside assets/ are not counted, matching the ZIP rule.
        Path assetsDir = dir.resolve("assets");
        if (!Files.isDirectory(assetsDir)) {
            return 0;
        }
        try (Stream<Path> walk = Files.walk(assetsDir)) {
            return (int) walk
                    .filter(file -> Files.isRegularFile(file))
                    .count();
        } catch (IOException e) {
            return 0;
        }
    }

    private Set<String> extractTags(String name, String description) {
        Set<String> tags = new LinkedHashSet<>();
        // Plain substring checks on name and description, e.g. "PvP_32x" with "Crisp textures"
        // gives "pvp_32x crisp textures", which yields the tags pvp and x32.
        String combined = (name + " " + description).toLowerCase(Locale.ROOT);

        if (combined.contains("pvp")) tags.add("pvp");
        if (combined.contains("pve")) tags.add("pve");
        if (combined.contains("survival")) tags.add("survival");
        if (combined.contains("creative")) tags.add("creative");
        if (combined.contains("fantasy")) tags.add("fantasy");
        if (combined.contains("realistic")) tags.add("realistic");
        if (combined.contains("cartoon")) tags.add("cartoon");
        if (combined.contains("medieval")) tags.add("medieval");
        if (combined.contains("modern")) tags.add("modern");
        if (combined.contains("futuristic")) tags.add("futuristic");
        if (combined.contains("vanilla")) tags.add("vanilla");
        if (combined.contains("x16") || combined.contains("16x")) tags.add("x16");
        if (combined.contains("x32") || combined.contains("32x")) tags.add("x32");
        if (combined.contains("x64") || combined.contains("64x")) tags.add("x64");
        if (combined.contains("x128") || combined.contains("128x")) tags.add("x128");
        if (combined.contains("x256") || combined.contains("256x")) tags.add("x256");
        if (combined.contains("x512") || combined.contains("512x")) tags.add("x512");
        if (combined.contains("bedwars")) tags.add("bedwars");
        if (combined.contains("skyblock")) tags.add("skyblock");
        if (combined.contains("uhc")) tags.add("uhc");
        if (combined.contains("minigame")) tags.add("minigame");

        return tags;
    }

    private String sanitizeId(String name) {
        // Each character outside a-z, 0-9, '_', '-' and '.' becomes one underscore, e.g. "My Pack
        // (v2)" becomes "my_pack__v2_".
        return name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_\\-.]", "_");
    }

    // ==================== Records ====================

    public record PackDescriptor(
            String id,
            String name,
            String description,
            int version,
            Path path,
            Path iconPath,
            boolean enabled,
            long sizeBytes,
            int assetCount,
            Set<String> supportedVersions,
            Set<String> tags,
            LocalDateTime createdAt,
            boolean hasPackMcmeta,
            boolean loaded
    ) {
        /**
         * Copies every component except enabled; the tag and version sets are shared with the
         * original.
         */
        public PackDescriptor withEnabled(boolean newEnabled) {
            return new PackDescriptor(id, name, description, version, path, iconPath,
                    newEnabled, sizeBytes, assetCount, supportedVersions, tags,
                    createdAt, hasPackMcmeta, loaded);
        }
    }

    /**
     * totalSize mixes unpacked folder sizes with on-disk ZIP sizes; averageAssetCount is 0.0 for
     * an empty registry.
     */
    public record PackRegistryStats(
            long totalPacks,
            long enabled,
            long totalSize,
            double averageAssetCount
    ) {
    }
}
