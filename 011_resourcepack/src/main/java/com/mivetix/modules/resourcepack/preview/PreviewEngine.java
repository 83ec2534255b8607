/*
 * Keeps a per-pack preview state and, by polling, finds files that are new or modified in watched
 * pack folders. watchPack records the folder, takes a baseline of modification times and starts
 * one shared poller, which unwatchPack or clear stops. The poller adds changed file names to a
 * per-pack set. requestReload empties that set, and incrementalReload adds to it without emptying
 * it. Both reloads count PNG textures and JSON files under a "models" folder inside the pack's
 * assets folder and publish a new READY state. With auto-reload on, the poller itself calls
 * incrementalReload for packs with pending changes.
 */
package com.mivetix.modules.resourcepack.preview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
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
import java.util.stream.Stream;

/**
 * Live preview engine with incremental reload support.
 * Watches pack directories for changes and supports hot-reload.
 */
public class PreviewEngine {

    public enum PreviewStatus { READY, RELOADING, ERROR }

    /**
     * changedFiles normally holds bare file names, but after cancelReload it holds the single
     * message "Reload cancelled" instead.
     */
    public record PreviewState(
            String packId,
            PreviewStatus status,
            LocalDateTime lastReload,
            List<String> changedFiles,
            int textureCount,
            int modelCount,
            long estimatedReloadMs
    ) {}

    /**
     * The maps are concurrent because the poller thread and callers touch them at the same time.
     * fileModTimes is keyed by full path string across all packs.
     */
    private final Map<String, PreviewState> previewStates = new ConcurrentHashMap<>();
    private final Map<String, Path> watchedPacks = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> changedFiles = new ConcurrentHashMap<>();
    private final Map<String, Long> fileModTimes = new ConcurrentHashMap<>();
    /**
     * Only one scheduler exists at a time. It is created by startPolling and released by
     * stopPolling.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pollFuture;
    private volatile boolean autoReload = false;
    private volatile boolean running = false;

    // --- Basic reload ---

    public PreviewState requestReload(String packId) {
        // RELOADING is published before the scan so that readers and cancelReload can see the
        // reload in progress.
        PreviewState reloading = new PreviewState(packId, PreviewStatus.RELOADING,
                LocalDateTime.now(), List.of(), 0, 0, 0);
        // An unwatched pack id still gets a state here, with counts of zero and the 50 ms minimum
        // estimate.
        previewStates.put(packId, reloading);

        Path packDir = watchedPacks.get(packId);
        int textureCount = 0;
        int modelCount = 0;
        long estimatedMs = 50;

        if (packDir != null && Files.isDirectory(packDir)) {
            try {
                Path assetsDir = packDir.resolve("assets");
                if (Files.isDirectory(assetsDir)) {
                    long assetCount = Files.walk(assetsDir)
                            .filter(Files::isRegularFile)
                            .count();
                    // Roughly half a millisecond per asset file with a 50 ms floor, so 40 files
                    // give max(50, 20) = 50 and 1000 files give 500.
                    estimatedMs = Math.max(50, assetCount / 2);
                    textureCount = (int) Files.walk(assetsDir)
                            .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                            .count();
                    modelCount = (int) Files.walk(assetsDir)
                            .filter(p -> {
                                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                                // Backslashes are turned into slashes so that Windows paths also
                                // match "/models/".
                                return name.endsWith(".json") && p.toString().replace('\\', '/').contains("/models/");
                            })
                            .count();
                }
            } catch (IOException | UncheckedIOException e) {
                // Any counts set before the failure are kept, and only the estimate is forced to
                // 200.
                estimatedMs = 200;
            }
        }

        // Removing the set consumes the pending changes, so the next reload starts empty.
        // recordChange and incrementalReload recreate the set on demand.
        Set<String> changed = changedFiles.remove(packId);
        if (changed == null) {
            changed = Set.of();
        }

        PreviewState ready = new PreviewState(packId, PreviewStatus.READY,
                LocalDateTime.now(), List.copyOf(changed),
                textureCount, modelCount, estimatedMs);
        previewStates.put(packId, ready);
        return ready;
    }

    // --- State queries ---

    public Optional<PreviewState> getPreviewState(String packId) {
        return Optional.ofNullable(previewStates.get(packId));
    }

    /**
     * Returns whichever READY or RELOADING state the map's iteration yields first.
     * ConcurrentHashMap gives no insertion order, so with several packs the choice is not
     * predictable.
     */
    public Optional<PreviewState> getActivePreview() {
        return previewStates.values().stream()
                .filter(s -> s.status() == PreviewStatus.READY ||
                             s.status() == PreviewStatus.RELOADING)
                .findFirst();
    }

    public boolean isPreviewReady(String packId) {
        PreviewState state = previewStates.get(packId);
        return state != null && state.status() == PreviewStatus.READY;
    }

    /**
     * Acts only on a RELOADING state. It turns that state into ERROR and keeps the earlier
     * timestamp, counts and estimate.
     */
    public void cancelReload(String packId) {
        PreviewState existing = previewStates.get(packId);
        if (existing != null && existing.status() == PreviewStatus.RELOADING) {
            previewStates.put(packId, new PreviewState(packId, PreviewStatus.ERROR,
                    existing.lastReload(), List.of("Reload cancelled"),
                    existing.textureCount(), existing.modelCount(), existing.estimatedReloadMs()));
        }
    }

    // --- Auto-reload ---

    public void setAutoReload(boolean enabled) {
        this.autoReload = enabled;
    }

    public boolean isAutoReload() {
        return autoReload;
    }

    // --- Folder Watching ---

    public void watchPack(String packId, Path packDir) {
        watchedPacks.put(packId, packDir);
        // putIfAbsent keeps any pending changes when a pack is watched again.
        changedFiles.putIfAbsent(packId, Collections.synchronizedSet(new LinkedHashSet<>()));

        // The baseline is taken first so that files already present are not reported as new on the
        // first poll.
        indexFileTimes(packDir);
        // A single poller serves every watched pack, so it is started only for the first one.
        if (!running) {
            startPolling();
        }

        // Any earlier state is replaced by READY with zero counts until a reload scans the folder.
        PreviewState initState = new PreviewState(packId, PreviewStatus.READY,
                LocalDateTime.now(), List.of(), 0, 0, 0);
        previewStates.put(packId, initState);
    }

    public void unwatchPack(String packId) {
        Path packDir = watchedPacks.remove(packId);
        changedFiles.remove(packId);
        previewStates.remove(packId);
        if (packDir != null) {
            // Keys are compared as paths, component by component. For example, a pack at /packs/a
            // drops /packs/a/x.png but keeps /packs/ab/x.png.
            fileModTimes.keySet().removeIf(k -> Path.of(k).startsWith(packDir));
        }

        if (watchedPacks.isEmpty() && running) {
            stopPolling();
        }
    }

    /**
     * Returns a snapshot, so later changes to the set do not show up in the returned list.
     */
    public List<String> getChangedFiles(String packId) {
        Set<String> files = changedFiles.get(packId);
        return files != null ? List.copyOf(files) : List.of();
    }

    // --- Incremental Reload ---

    public PreviewState incrementalReload(String packId, Path changedFile) {
        // Only the file name is stored, so files with the same name in different folders count as
        // one entry.
        Set<String> files = changedFiles.computeIfAbsent(packId, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        files.add(changedFile.getFileName().toString());

        int textureCount = 0;
        int modelCount = 0;
        Path packDir = watchedPacks.get(packId);
        if (packDir != null) {
            try {
                Path assetsDir = packDir.resolve("assets");
                if (Files.isDirectory(assetsDir)) {
                    textureCount = (int) Files.walk(assetsDir)
                            .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                            .count();
                    modelCount = (int) Files.walk(assetsDir)
                            .filter(p -> {
                                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                                return name.endsWith(".json") && p.toString().replace('\\', '/').contains("/models/");
                            })
                            .count();
                }
            } catch (IOException | UncheckedIOException ignored) {}
        }

        // The estimate is 30 ms per pending changed name, so three names give 90. The set is not
        // emptied here, so the estimate keeps growing until requestReload consumes it.
        long estimatedMs = files.size() * 30L;

        PreviewState state = new PreviewState(packId, PreviewStatus.READY,
                LocalDateTime.now(), List.copyOf(files), textureCount, modelCount, estimatedMs);
        previewStates.put(packId, state);
        return state;
    }

    public List<PreviewState> getAllPreviewStates() {
        return List.copyOf(previewStates.values());
    }

    public void clear() {
        // Polling stops first so that the poller cannot refill the maps while they are being
        // cleared.
        stopPolling();
        previewStates.clear();
        watchedPacks.clear();
        changedFiles.clear();
        fileModTimes.clear();
    }

    // --- Internal ---

    private void recordChange(String packId, String name) {
        // compute runs atomically for the key, which recreates the set if requestReload has
        // removed it in the meantime.
        changedFiles.compute(packId, (k, v) -> {
            Set<String> files = v != null ? v : Collections.synchronizedSet(new LinkedHashSet<>());
            files.add(name);
            return files;
        });
    }

    /**
     * The whole pack folder is indexed, not only assets. A file that could not be read here is
     * reported as new on the first poll.
     */
    private void indexFileTimes(Path packDir) {
        try {
            if (Files.isDirectory(packDir)) {
                Files.walk(packDir)
                        .filter(Files::isRegularFile)
                        .forEach(f -> {
                            try {
                                fileModTimes.put(f.toString(),
                                        Files.getLastModifiedTime(f).toMillis());
                            } catch (IOException ignored) {}
                        });
            }
        } catch (IOException | UncheckedIOException e) {
            // Silently ignored
        }
    }

    private void startPolling() {
        running = true;
        // A daemon thread does not hold the JVM open at exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "preview-engine-poller");
            t.setDaemon(true);
            return t;
        });

        // The first run comes after 2 seconds, then every 2 seconds. A run that overlaps the next
        // slot delays that slot instead of running in parallel.
        pollFuture = scheduler.scheduleAtFixedRate(() -> {
            // This guards against a run that was already queued when stopPolling cleared the flag.
            if (!running) return;

            for (var entry : watchedPacks.entrySet()) {
                String packId = entry.getKey();
                Path packDir = entry.getValue();

                try {
                    if (Files.isDirectory(packDir)) {
                        try (Stream<Path> walk = Files.walk(packDir)) {
                            walk
                                .filter(Files::isRegularFile)
                                .forEach(f -> {
                                    try {
                                        long currentTime = Files.getLastModifiedTime(f).toMillis();
                                        // Keys use f.toString(), the same form indexFileTimes
                                        // writes, so baseline entries match.
                                        Long previousTime = fileModTimes.get(f.toString());

                                        if (previousTime == null) {
                                            // New file discovered
                                            fileModTimes.put(f.toString(), currentTime);
                                            recordChange(packId, f.getFileName().toString());
                                        } else if (currentTime != previousTime) {
                                            // File modified
                                            fileModTimes.put(f.toString(), currentTime);
                                            recordChange(packId, f.getFileName().toString());
                                        }
                                    } catch (IOException ignored) {}
                                });
                        }
                    }

                    // Auto-reload when enabled and there are changes
                    if (autoReload) {
                        Set<String> changes = changedFiles.get(packId);
                        if (changes != null && !changes.isEmpty()) {
                            String first;
                            // Iterating a synchronized set needs a manual lock on the set.
                            // LinkedHashSet order makes this the oldest pending name.
                            synchronized (changes) {
                                first = changes.iterator().next();
                            }
                            // Path.of(first) is only a name, so incrementalReload re-adds an entry
                            // already present. Because the set is not emptied, every later tick
                            // reloads again until requestReload consumes it.
                            incrementalReload(packId, Path.of(first));
                        }
                    }
                } catch (IOException | UncheckedIOException ignored) {}
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    private void stopPolling() {
        // Clearing the flag first makes a queued run return at once. cancel(false) lets a run in
        // progress finish before shutdownNow interrupts the thread.
        running = false;
        if (pollFuture != null) {
            pollFuture.cancel(false);
            pollFuture = null;
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
