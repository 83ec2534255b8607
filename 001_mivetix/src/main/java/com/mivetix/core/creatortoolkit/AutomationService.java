/*
 * Keeps, per project id, a list of source URIs in a concurrent map: scheduling an import appends a
 * URI, getPendingExports returns a snapshot of that same list, and cancelExport takes one entry
 * out, while generateMetadata only logs.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutomationService {

    private static final Logger log = LoggerFactory.getLogger(AutomationService.class);

    private final Map<String, List<String>> projectExports = new ConcurrentHashMap<>();

    public void scheduleBackgroundImport(String projectId, String sourceUri) {
        log.info("Scheduled background import for project {} from {}", projectId, sourceUri);
        // computeIfAbsent creates the list at most once per project even under concurrent calls,
        // and the same URI can be added more than once.
        projectExports.computeIfAbsent(projectId, k -> new CopyOnWriteArrayList<>()).add(sourceUri);
    }

    public void generateMetadata(String projectId) {
        log.info("Generated metadata for project {}", projectId);
    }

    public List<String> getPendingExports(String projectId) {
        return List.copyOf(projectExports.getOrDefault(projectId, List.of()));
    }

    public boolean cancelExport(String projectId, String sourceUri) {
        var exports = projectExports.get(projectId);
        if (exports != null) {
            // remove drops only the first matching entry, so a URI scheduled twice needs two
            // cancels.
            boolean removed = exports.remove(sourceUri);
            if (removed) {
                log.info("Cancelled export {} for project {}", sourceUri, projectId);
                return true;
            }
        }
        return false;
    }
}
