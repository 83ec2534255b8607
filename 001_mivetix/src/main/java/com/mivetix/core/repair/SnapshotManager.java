package com.mivetix.core.repair;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Snapshots are grouped per component. A component is named by the path of its files (a file or a
 * folder), and a snapshot keeps their contents in memory. The total is kept in a separate counter
 * rather than summed from the lists.
 */
public class SnapshotManager {
    private static final Logger log = LoggerFactory.getLogger(SnapshotManager.class);
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<RepairSnapshot>> snapshots = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger(0);
    private final ConcurrentHashMap<String, Map<Path, byte[]>> contents = new ConcurrentHashMap<>();
    public RepairSnapshot createSnapshot(String component) {
        // A null component creates nothing and is not counted.
        if (component == null) return null;
        String id = UUID.randomUUID().toString();
        // The size is the bytes of the files read; a component with no files on disk has none.
        Map<Path, byte[]> files = readFiles(Path.of(component));
        long size = files.values().stream().mapToLong(bytes -> bytes.length).sum();
        RepairSnapshot snapshot = new RepairSnapshot(id, component, System.currentTimeMillis(), size);
        contents.put(id, files);
        // computeIfAbsent makes concurrent first snapshots of one component share a single list.
        snapshots.computeIfAbsent(component, k -> new CopyOnWriteArrayList<>()).add(snapshot);
        count.incrementAndGet();
        log.info("Snapshot created: {} for {}", id, component);
        return snapshot;
    }
    /**
     * Writes the snapshot's files back as they were; files added since are left alone.
     */
    public boolean restoreSnapshot(String snapshotId) {
        Map<Path, byte[]> files = contents.get(snapshotId);
        if (files != null) {
            try {
                for (var file : files.entrySet()) {
                    Files.createDirectories(file.getKey().toAbsolutePath().getParent());
                    Files.write(file.getKey(), file.getValue());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            log.info("Snapshot restored: {}", snapshotId);
            return true;
        }
        log.warn("Snapshot not found: {}", snapshotId);
        return false;
    }

    private static Map<Path, byte[]> readFiles(Path root) {
        Map<Path, byte[]> files = new HashMap<>();
        if (!Files.exists(root)) {
            return files;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                files.put(file, Files.readAllBytes(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }
    public List<RepairSnapshot> getSnapshots(String component) {
        var compSnapshots = snapshots.get(component);
        return compSnapshots == null ? List.of() : List.copyOf(compSnapshots);
    }
    public void deleteSnapshot(String snapshotId) {
        boolean removed = false;
        for (var entry : snapshots.entrySet()) {
            var list = entry.getValue();
            // Every component's list is scanned, but the counter drops at most once per call.
            if (list.removeIf(s -> s.id().equals(snapshotId))) {
                removed = true;
            }
        }
        contents.remove(snapshotId);
        // Only count down when a snapshot was actually removed
        if (removed) {
            count.decrementAndGet();
        }
        // This is logged whether or not anything was removed.
        log.info("Snapshot deleted: {}", snapshotId);
    }
    public int snapshotCount() { return count.get(); }
}
