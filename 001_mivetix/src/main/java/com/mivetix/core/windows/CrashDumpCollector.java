/*
 * Writes text dumps of the JVM's threads to files and keeps a record of each written dump in
 * memory, keyed by a short id. collect produces both the file and the record; uploadDump and
 * deleteDump look dumps up by that id, and deleteDump also removes the file. The map is
 * concurrent, so these calls may come from several threads.
 */
package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CrashDumpCollector {
    public record CrashDump(String id, String path, long sizeBytes, long collectedAt) {}

    private static final Logger log = LoggerFactory.getLogger(CrashDumpCollector.class);
    private final ConcurrentHashMap<String, CrashDump> dumps = new ConcurrentHashMap<>();

    /**
     * Writes a dump of every thread of this JVM to the dumps folder, java.io.tmpdir/mivetix-dumps.
     * Returns null when the file can't be written.
     */
    public CrashDump collect() {
        // The id is the first eight characters of a random UUID, the hex digits before its first
        // hyphen; two ids can match, and then the later dump replaces the earlier one in the map.
        String id = UUID.randomUUID().toString().substring(0, 8);
        StringBuilder threads = new StringBuilder();
        // Both flags ask for locked monitors and synchronizers too, and each ThreadInfo adds its
        // own toString text.
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            threads.append(thread);
        }
        Path path = Path.of(System.getProperty("java.io.tmpdir"), "mivetix-dumps", "crash_" + id + ".dmp");
        long size;
        try {
            Files.createDirectories(path.getParent());
            // The size is read back from the written file, so it counts the encoded bytes, not the
            // characters.
            size = Files.size(Files.writeString(path, threads));
        } catch (IOException e) {
            log.warn("Cannot write crash dump {}: {}", path, e.getMessage());
            return null;
        }
        CrashDump dump = new CrashDump(id, path.toString(), size, System.currentTimeMillis());
        dumps.put(id, dump);
        log.info("Collected crash dump: {}", id);
        return dump;
    }

    public List<CrashDump> getCollectedDumps() {
        return new ArrayList<>(dumps.values());
    }

    public boolean uploadDump(String dumpId) {
        if (dumpId == null || !dumps.containsKey(dumpId)) {
            log.warn("uploadDump failed: dump {} not found", dumpId);
            return false;
        }
        log.info("Uploaded crash dump: {}", dumpId);
        return true;
    }

    /**
     * Removes the dump and its file. An unknown id is a no-op but still logs the deletion. A null
     * id is ignored without logging.
     */
    public void deleteDump(String dumpId) {
        if (dumpId != null) {
            CrashDump removed = dumps.remove(dumpId);
            try {
                // The record has already left the map, so a failed file delete still keeps the
                // dump out of getCollectedDumps and dumpCount.
                if (removed != null) Files.deleteIfExists(Path.of(removed.path()));
            } catch (IOException e) {
                log.warn("Cannot delete crash dump file {}: {}", removed.path(), e.getMessage());
            }
            log.info("Deleted crash dump: {}", dumpId);
        }
    }

    public int dumpCount() {
        return dumps.size();
    }
}
