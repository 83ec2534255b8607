/*
 * Links an instance id to at most one hero, one mod and one shader profile id, each kind in its
 * own concurrent map. Each link method overwrites any earlier link of its kind and ignores nulls,
 * each getter returns the current link or null, and copyProfiles carries one instance's links over
 * to another, as InstanceRegistry does when it duplicates an instance.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

public final class ProfileResolver {
    private static final Logger log = LoggerFactory.getLogger(ProfileResolver.class);

    private final ConcurrentHashMap<String, String> heroProfiles = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> modProfiles = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> shaderProfiles = new ConcurrentHashMap<>();

    public void linkHeroProfile(String instanceId, String heroProfileId) {
        if (instanceId == null || heroProfileId == null) return;
        // A second hero link for the same instance replaces the first.
        heroProfiles.put(instanceId, heroProfileId);
        log.info("Linked hero profile {} to instance {}", heroProfileId, instanceId);
    }

    public String getLinkedProfile(String instanceId) {
        if (instanceId == null) return null;
        // Null when no hero profile is linked to the instance.
        return heroProfiles.get(instanceId);
    }

    public void linkModProfile(String instanceId, String modProfileId) {
        if (instanceId == null || modProfileId == null) return;
        modProfiles.put(instanceId, modProfileId);
        // Mod links follow the same overwrite rule as hero links.
        log.info("Linked mod profile {} to instance {}", modProfileId, instanceId);
    }

    public String getModProfile(String instanceId) {
        if (instanceId == null) return null;
        return modProfiles.get(instanceId);
    }

    public void linkShaderProfile(String instanceId, String shaderProfileId) {
        if (instanceId == null || shaderProfileId == null) return;
        shaderProfiles.put(instanceId, shaderProfileId);
        // Shader links follow the same overwrite rule as hero links.
        log.info("Linked shader profile {} to instance {}", shaderProfileId, instanceId);
    }

    public String getShaderProfile(String instanceId) {
        if (instanceId == null) return null;
        return shaderProfiles.get(instanceId);
    }

    public void copyProfiles(String sourceInstanceId, String targetInstanceId) {
        if (sourceInstanceId == null || targetInstanceId == null) return;
        // Each kind is copied only if the source has it; a kind the source lacks leaves the
        // target's link of that kind unchanged. A source with only a hero link and a target with
        // only a shader link leave the target holding both.
        String hero = heroProfiles.get(sourceInstanceId);
        if (hero != null) heroProfiles.put(targetInstanceId, hero);
        String mod = modProfiles.get(sourceInstanceId);
        if (mod != null) modProfiles.put(targetInstanceId, mod);
        String shader = shaderProfiles.get(sourceInstanceId);
        if (shader != null) shaderProfiles.put(targetInstanceId, shader);
        log.info("Copied profiles from {} to {}", sourceInstanceId, targetInstanceId);
    }
}
