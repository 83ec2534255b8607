/*
 * Compares the file lists of two releases by path and SHA-256, and keeps the result of the latest
 * comparison for later queries. compare clears the stored diffs, walks the latest release's files
 * for additions and modifications, then the current release's files for removals, and builds a
 * VersionDiff from the path queries. Every getter reads that one shared list, so each one reflects
 * whichever compare call ran last.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManifestComparator {
    private static final Logger log = LoggerFactory.getLogger(ManifestComparator.class);

    /**
     * Diffs from the last compare call: entries from the latest release come first, then the
     * removals.
     */
    private final CopyOnWriteArrayList<FileDiff> fileDiffs = new CopyOnWriteArrayList<>();
    private String currentVersion = "0.0.0";
    private String latestVersion = "0.0.0";

    /**
     * Diffs the file lists of two releases: a file only in the latest release is added, one only in
     * the current release removed, and one in both whose hash differs modified.
     */
    public VersionDiff compare(String currentVersion, String latestVersion,
                               Map<String, ReleaseFile> currentFiles, Map<String, ReleaseFile> latestFiles) {
        if (currentVersion == null || latestVersion == null) {
            log.warn("Cannot compare null versions");
            // Null versions return before the clear, so the previous comparison's diffs stay in
            // place.
            return null;
        }
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        // Clearing before filling means that, once this call finishes, the getters never mix
        // entries from two comparisons.
        fileDiffs.clear();

        latestFiles.forEach((path, file) -> {
            ReleaseFile old = currentFiles.get(path);
            // A file whose hash is the same in both releases produces no entry.
            if (old == null || !old.sha256().equals(file.sha256())) {
                // Added and modified entries carry the size of the file in the latest release.
                fileDiffs.add(new FileDiff(path, old == null ? "added" : "modified", file.size()));
            }
        });
        currentFiles.forEach((path, file) -> {
            // Removed entries carry the file's size from the current release.
            if (!latestFiles.containsKey(path)) fileDiffs.add(new FileDiff(path, "removed", file.size()));
        });
        log.info("Version diff: {} -> {} ({} changes)", currentVersion, latestVersion, fileDiffs.size());
        // Example: current files {a, b} and latest files {b with a changed hash, c} give modified
        // [b], added [c] and removed [a].
        return new VersionDiff(currentVersion, latestVersion, getModifiedFiles(), getAddedFiles(), getRemovedFiles());
    }

    public List<FileDiff> getChangedFiles() {
        return List.copyOf(fileDiffs);
    }

    public List<String> getAddedFiles() {
        return paths("added");
    }

    public List<String> getRemovedFiles() {
        return paths("removed");
    }

    public List<String> getModifiedFiles() {
        return paths("modified");
    }

    private List<String> paths(String changeType) {
        // Keeps the stored order, and Stream.toList returns an unmodifiable list.
        return fileDiffs.stream().filter(d -> d.changeType().equals(changeType)).map(FileDiff::path).toList();
    }

    public int getTotalChanges() {
        return fileDiffs.size();
    }
}
