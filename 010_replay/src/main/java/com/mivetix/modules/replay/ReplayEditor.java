/*
 * Keeps replay projects and camera tracks in two concurrent maps keyed by id, plus a volatile
 * active project id. The two maps are independent; deleteProject is the only place that ties them
 * together, by id prefix. The active id is just a lookup key, so activeProject returns null if
 * that project was never created or has been deleted.
 */
package com.mivetix.modules.replay;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplayEditor {
    private static final Logger log = LoggerFactory.getLogger(ReplayEditor.class);
    private final Map<String, ReplayProject> projects = new ConcurrentHashMap<>();
    private final Map<String, CameraTrack> cameraTracks = new ConcurrentHashMap<>();
    private volatile String activeProjectId;

    /**
     * Creating a project with an id already present replaces the earlier project.
     */
    public void createProject(ReplayProject project) { projects.put(project.id(), project); log.info("Created replay project: {}", project.name()); }
    public ReplayProject getProject(String id) { return projects.get(id); }
    /**
     * Tracks belong to a project only through their id: deleting "p1" removes every track whose id
     * begins with "p1".
     */
    public void deleteProject(String id) { projects.remove(id); cameraTracks.values().removeIf(t -> t.id().startsWith(id)); }
    public List<ReplayProject> listProjects() { return List.copyOf(projects.values()); }
    /**
     * The id is stored without checking that such a project exists.
     */
    public void setActiveProject(String id) { this.activeProjectId = id; }
    public ReplayProject activeProject() { return activeProjectId != null ? projects.get(activeProjectId) : null; }
    /**
     * A track with an existing id replaces the previous one.
     */
    public void addCameraTrack(CameraTrack track) { cameraTracks.put(track.id(), track); }
    public CameraTrack getCameraTrack(String id) { return cameraTracks.get(id); }
    public List<CameraTrack> allTracks() { return List.copyOf(cameraTracks.values()); }
    public void removeCameraTrack(String id) { cameraTracks.remove(id); }
}
