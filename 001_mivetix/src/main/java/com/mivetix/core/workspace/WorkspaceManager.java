/*
 * Keeps workspace profiles, each with its own directory under a root, and tracks one active
 * profile that decides where resolve points relative paths. Profiles live in a concurrent map
 * keyed by id; activateProfile only acts on an id that createProfile has already registered, and
 * deleteProfile clears the active selection when it removes that profile.
 */
package com.mivetix.core.workspace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class WorkspaceManager {
  private static final Logger log = LoggerFactory.getLogger(WorkspaceManager.class);
  private final Map<String, WorkspaceProfile> profiles = new ConcurrentHashMap<>();
  /**
   * volatile so a profile activated on one thread is seen by resolve on another.
   */
  private volatile WorkspaceProfile activeProfile;
  private final Path workspaceRoot;

  public WorkspaceManager(Path workspaceRoot) {
    this.workspaceRoot = workspaceRoot;
    // A failure to create the root is only logged; construction still succeeds.
    try { Files.createDirectories(workspaceRoot); } catch (Exception e) { log.error(e, "Failed to create workspace root: {}", workspaceRoot); }
  }

  public WorkspaceProfile createProfile(String id, String name) {
    Path profilePath = workspaceRoot.resolve(id);
    // A directory failure is only logged and the profile is still registered; reusing an id
    // replaces the earlier map entry.
    try { Files.createDirectories(profilePath); } catch (Exception e) { log.error(e, "Failed to create profile directory: {}", profilePath); }
    WorkspaceProfile profile = new WorkspaceProfile(id, name, profilePath);
    profiles.put(id, profile);
    log.info("Created workspace profile: {} ({})", name, id);
    return profile;
  }

  public void activateProfile(String id) {
    WorkspaceProfile profile = profiles.get(id);
    if (profile != null) {
      activeProfile = profile;
      profile.touch();
      log.info("Activated workspace profile: {} ({})", profile.name(), id);
    }
  }

  public Optional<WorkspaceProfile> getProfile(String id) { return Optional.ofNullable(profiles.get(id)); }
  public WorkspaceProfile activeProfile() { return activeProfile; }
  public List<WorkspaceProfile> listProfiles() { return List.copyOf(profiles.values()); }

  public void deleteProfile(String id) {
    // Only the map entry goes away; the profile directory on disk is left in place.
    WorkspaceProfile removed = profiles.remove(id);
    if (removed != null) {
      if (activeProfile == removed) activeProfile = null;
      log.info("Deleted workspace profile: {} ({})", removed.name(), id);
    }
  }

  public Path resolve(String subPath) {
    // Reads the volatile field once so the null check and the resolve see the same profile; with
    // no active profile, paths resolve against the root.
    WorkspaceProfile profile = activeProfile;
    if (profile != null) return profile.basePath().resolve(subPath);
    return workspaceRoot.resolve(subPath);
  }

  public Path workspaceRoot() { return workspaceRoot; }
}
