/*
 * Builds export and import results without reading or writing files: export derives a path and a
 * fixed size and keeps successful results in a history list, while import accepts a path by its
 * extension and creates a new instance id. validateExport applies the same extension rule as
 * import.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImportExportService {
    private static final Logger log = LoggerFactory.getLogger(ImportExportService.class);

    private final CopyOnWriteArrayList<ExportResult> exportHistory = new CopyOnWriteArrayList<>();

    public ExportResult exportInstance(String instanceId, String format) {
        if (instanceId == null || format == null) {
            // Failed results are returned but never added to the history.
            return new ExportResult(false, instanceId, null, 0);
        }
        // Instance abc with format zip gives exports/abc.zip.
        String filePath = "exports/" + instanceId + "." + format;
        long size = 512L * 1024 * 1024; // 512MB simulated
        var result = new ExportResult(true, instanceId, filePath, size);
        exportHistory.add(result);
        log.info("Exported instance {} to {} ({} bytes)", instanceId, filePath, size);
        return result;
    }

    public ImportResult importInstance(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            return new ImportResult(false, null, "Invalid file path");
        }
        // The suffix check is case-sensitive, so a.ZIP is rejected.
        if (!filePath.endsWith(".zip") && !filePath.endsWith(".mrpack")) {
            return new ImportResult(false, null, "Unsupported format: " + filePath);
        }
        // The new id is imported- followed by the current time in milliseconds.
        String instanceId = "imported-" + System.currentTimeMillis();
        log.info("Imported instance from {}", filePath);
        return new ImportResult(true, instanceId, "Import successful from " + filePath);
    }

    public List<ExportResult> getExportHistory() {
        return List.copyOf(exportHistory);
    }

    public boolean validateExport(String filePath) {
        if (filePath == null || filePath.isBlank()) return false;
        return filePath.endsWith(".zip") || filePath.endsWith(".mrpack");
    }
}
