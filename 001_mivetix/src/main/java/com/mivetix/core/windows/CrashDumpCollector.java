package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CrashDumpCollector {
    public record CrashDump(String id, String path, long sizeBytes, long collectedAt) {}

    private static final Logger log = LoggerFactory.getLogger(CrashDumpCollector.class);
    private final ConcurrentHashMap<String, CrashDump> dumps = new ConcurrentHashMap<>();

    public CrashDump collect() {
        // The id is the first 8 hex characters of a random UUID. A repeated id would overwrite the
        // earlier entry in the map.
        String id = UUID.randomUUID().toString().substring(0, 8);
        CrashDump dump = new CrashDump(id, "C:\\dumps\\crash_" + id + ".dmp", 524288, System.currentTimeMillis());
        dumps.put(id, dump);
        log.info("Collected crash dump: {}", id);
        return dump;
    }

    public List<CrashDump> getCollectedDumps() {
        return new ArrayList<>(dumps.values());
    }

    /**
     * Only checks that the id is known. The dump stays in the map after a true result.
     */
    public boolean uploadDump(String dumpId) {
        if (dumpId == null || !dumps.containsKey(dumpId)) {
            log.warn("uploadDump failed: dump {} not found", dumpId);
            return false;
        }
        log.info("Uploaded crash dump: {}", dumpId);
        return true;
    }

    /**
     * An unknown id is a no-op but still logs the deletion. A null id is ignored without logging.
     */
    public void deleteDump(String dumpId) {
        if (dumpId != null) {
            dumps.remove(dumpId);
            log.info("Deleted crash dump: {}", dumpId);
        }
    }

    public int dumpCount() {
        return dumps.size();
    }
}
