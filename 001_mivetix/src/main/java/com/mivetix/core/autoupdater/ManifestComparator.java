package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManifestComparator {
    private static final Logger log = LoggerFactory.getLogger(ManifestComparator.class);

    private final CopyOnWriteArrayList<FileDiff> fileDiffs = new CopyOnWriteArrayList<>();
    private String currentVersion = "0.0.0";
    private String latestVersion = "0.0.0";

    public VersionDiff compare(String currentVersion, String latestVersion) {
        if (currentVersion == null || latestVersion == null) {
            log.warn("Cannot compare null versions");
            return null;
        }
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        fileDiffs.clear();

        // Number of changed files is derived from the lexical distance of the version strings
        int diffCount = Math.abs(latestVersion.compareTo(currentVersion));
        for (int i = 0; i < diffCount; i++) {
            fileDiffs.add(new FileDiff("file-" + i, "modified", 1024L));
        }

        log.info("Version diff: {} -> {} ({} changes)", currentVersion, latestVersion, diffCount);
        List<String> changed = fileDiffs.stream().map(FileDiff::path).toList();
        return new VersionDiff(currentVersion, latestVersion, changed, List.of(), List.of());
    }

    public List<FileDiff> getChangedFiles() {
        return List.copyOf(fileDiffs);
    }

    public List<String> getAddedFiles() {
        return List.of();
    }

    public List<String> getRemovedFiles() {
        return List.of();
    }

    public List<String> getModifiedFiles() {
        return fileDiffs.stream().map(FileDiff::path).toList();
    }

    public int getTotalChanges() {
        return fileDiffs.size();
    }
}
