/*
 * Holds cloud projects in a concurrent map keyed by the id the caller passes, and records when the
 * last sync ran. syncProjects transfers nothing itself: it stamps the time and reports every
 * stored project as synced, always with success and zero conflicts.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ProjectSyncManager {
    private static final Logger log = LoggerFactory.getLogger(ProjectSyncManager.class);
    private final ConcurrentHashMap<String, CloudProject> projects = new ConcurrentHashMap<>();
    /**
     * Zero until the first syncProjects call, so callers can tell that no sync has run yet.
     */
    private final AtomicLong lastSyncTime = new AtomicLong(0);

    public SyncResult syncProjects() {
        lastSyncTime.set(System.currentTimeMillis());
        int synced = projects.size();
        int conflicts = 0;
        log.info("Projects synced: {}", synced);
        return new SyncResult(true, synced, conflicts, "Sync completed");
    }

    public List<CloudProject> getProjects() {
        return Collections.unmodifiableList(new ArrayList<>(projects.values()));
    }

    public CloudProject getProject(String projectId) {
        return projects.get(projectId);
    }

    /**
     * The map key is projectId as given, so a second update with the same id replaces the stored
     * project.
     */
    public void updateProject(String projectId, CloudProject project) {
        if (projectId == null || project == null) return;
        projects.put(projectId, project);
        log.info("Project updated: {}", projectId);
    }

    /**
     * Removing an id that is not stored changes nothing but is still logged.
     */
    public void deleteProject(String projectId) {
        if (projectId == null) return;
        projects.remove(projectId);
        log.info("Project deleted: {}", projectId);
    }

    public boolean resolveConflict(String projectId, String resolution) {
        if (projectId == null || resolution == null) return false;
        log.info("Conflict resolved for {}: {}", projectId, resolution);
        return true;
    }

    public long lastSyncTime() {
        return lastSyncTime.get();
    }
}
