/*
 * Records export requests per project in memory. export builds an output path of the form
 * exports/<projectId>/<target>.<format>, stores a successful ExportResult in that project's
 * history and marks the project active. getExportHistory and lastExportTime read back from the
 * same history map. Both maps are concurrent and each history list is copy-on-write, so exports
 * and readers can run on separate threads.
 */
package com.mivetix.core.resourcepackstudio;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportManager {
    private static final Logger log = LoggerFactory.getLogger(ExportManager.class);
    private final Map<String, List<ExportResult>> exportHistory = new ConcurrentHashMap<>();
    private final Set<String> activeExports = ConcurrentHashMap.newKeySet();

    public ExportResult export(String projectId, String target, String format) {
        // For example, project "p1", target "pack" and format "zip" give "exports/p1/pack.zip".
        // Only the path string is built here.
        String path = "exports/" + projectId + "/" + target + "." + format;
        ExportResult result = new ExportResult(projectId, target, format, true, path, System.currentTimeMillis());
        // The history list is created on the first export and keeps insertion order, which
        // lastExportTime relies on.
        exportHistory.computeIfAbsent(projectId, k -> new CopyOnWriteArrayList<>()).add(result);
        activeExports.add(projectId);
        log.info("Export completed for {}: {} ({})", projectId, target, format);
        return result;
    }

    public List<String> validate(String projectId) {
        List<String> errors = new ArrayList<>();
        // The returned list always holds exactly one message, so it is never empty.
        errors.add("Validating project " + projectId);
        return errors;
    }

    public List<ExportResult> getExportHistory(String projectId) {
        List<ExportResult> history = exportHistory.get(projectId);
        // Returns a copy, so callers cannot alter the stored history. Unknown projects get an
        // empty list.
        return history != null ? List.copyOf(history) : List.of();
    }

    public void cancelExport(String projectId) {
        // Only clears the active marker; history entries stay.
        activeExports.remove(projectId);
        log.info("Export cancelled: {}", projectId);
    }

    public long lastExportTime(String projectId) {
        List<ExportResult> history = exportHistory.get(projectId);
        if (history != null && !history.isEmpty()) {
            // The newest entry is last because export appends. The method returns 0 when no export
            // has happened.
            return history.getLast().timestamp();
        }
        return 0;
    }

    public record ExportResult(String projectId, String target, String format, boolean success, String path, long timestamp) {}
}
