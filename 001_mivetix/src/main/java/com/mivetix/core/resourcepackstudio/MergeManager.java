/*
 * Tracks merge runs and detected conflicts per project in two concurrent maps. merge appends a
 * successful result with a timestamped zip path, and getMergedPacks lists those paths.
 * detectConflicts replaces a project's conflict list, resolveConflict removes entries by id, and
 * conflictCount reports what remains. The strategy argument is only logged.
 */
package com.mivetix.core.resourcepackstudio;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class MergeManager {
    private static final Logger log = LoggerFactory.getLogger(MergeManager.class);
    private final Map<String, List<MergeResult>> mergeResults = new ConcurrentHashMap<>();
    private final Map<String, List<Conflict>> conflicts = new ConcurrentHashMap<>();

    public MergeResult merge(String projectId, String strategy) {
        // The file name carries the current time in milliseconds, giving merged_<millis>.zip under
        // the project's export folder.
        String outputPath = "exports/" + projectId + "/merged_" + System.currentTimeMillis() + ".zip";
        // The conflicts-resolved count is always 0 here.
        MergeResult result = new MergeResult(projectId, true, 0, outputPath);
        mergeResults.computeIfAbsent(projectId, k -> new ArrayList<>()).add(result);
        log.info("Merge completed for {} using strategy {}", projectId, strategy);
        return result;
    }

    public List<Conflict> detectConflicts(String projectId) {
        List<Conflict> detected = new ArrayList<>();
        // Always produces three conflicts, file_0.png to file_2.png, each with a new random id, so
        // ids differ between calls.
        for (int i = 0; i < 3; i++) {
            detected.add(new Conflict(UUID.randomUUID().toString(), "file_" + i + ".png", "texture", "Texture conflict in layer " + i));
        }
        // Overwrites any earlier list for the project, dropping unresolved conflicts from a
        // previous call.
        conflicts.put(projectId, detected);
        // The stored list stays mutable for resolveConflict. Callers get an immutable copy that
        // does not shrink when conflicts are resolved.
        return List.copyOf(detected);
    }

    public void resolveConflict(String conflictId, String resolution) {
        // Searches every project's list because only the id is given. An unknown id removes
        // nothing but is still logged as resolved.
        conflicts.values().forEach(list -> list.removeIf(c -> c.id().equals(conflictId)));
        log.info("Conflict {} resolved: {}", conflictId, resolution);
    }

    public List<String> getMergedPacks(String projectId) {
        List<MergeResult> results = mergeResults.get(projectId);
        if (results == null) return List.of();
        // Returns paths in merge order, and an empty list for projects never merged.
        return results.stream().map(MergeResult::outputPath).collect(Collectors.toList());
    }

    public int conflictCount(String projectId) {
        List<Conflict> cs = conflicts.get(projectId);
        return cs != null ? cs.size() : 0;
    }

    public record MergeResult(String projectId, boolean success, int conflictsResolved, String outputPath) {}
    public record Conflict(String id, String assetName, String type, String description) {}
}
