/*
 * Keeps an in-memory index of ScreenshotRecord entries keyed by id, alongside a folder whose PNG
 * files are deleted on removal. Records live only in the concurrent map; nothing here loads or
 * saves them.
 */
package com.mivetix.modules.screenshot;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ScreenshotLibrary {

    private static final Logger log = LoggerFactory.getLogger(ScreenshotLibrary.class);
    private final Map<String, ScreenshotRecord> records = new ConcurrentHashMap<>();
    private final Path libraryPath;

    public ScreenshotLibrary(Path libraryPath) {
        this.libraryPath = libraryPath;
        // A failure to create the folder is logged, not thrown, so the library is still built.
        try { Files.createDirectories(libraryPath); } catch (Exception e) { log.error(e, "Cannot create library"); }
    }

    /**
     * A record with an existing id replaces the old one.
     */
    public void add(ScreenshotRecord record) { records.put(record.id(), record); }

    public Optional<ScreenshotRecord> get(String id) { return Optional.ofNullable(records.get(id)); }

    public List<ScreenshotRecord> getAll() {
        // Newest first; a record with a null timestamp makes the comparator throw.
        return records.values().stream()
                .sorted(Comparator.comparing(ScreenshotRecord::timestamp).reversed())
                .collect(Collectors.toList());
    }

    public List<ScreenshotRecord> search(String query) {
        // Case-insensitive substring match on worldInfo or serverInfo; an empty query matches
        // every record with either field set, and results come in map order.
        String q = query.toLowerCase();
        return records.values().stream()
                .filter(r -> (r.worldInfo() != null && r.worldInfo().toLowerCase().contains(q))
                        || (r.serverInfo() != null && r.serverInfo().toLowerCase().contains(q)))
                .collect(Collectors.toList());
    }

    public void remove(String id) {
        records.remove(id);
        // Deletes only the file named id plus ".png" in the library folder, not storagePath or
        // thumbnailPath; errors are ignored.
        try { Files.deleteIfExists(libraryPath.resolve(id + ".png")); } catch (Exception e) {}
    }

    /**
     * Clears the index only; files stay on disk.
     */
    public void clear() { records.clear(); }

    public int count() { return records.size(); }

    public Path libraryPath() { return libraryPath; }
}
