/*
 * A named camera track whose keyframes stay sorted by positionMs, because every add re-sorts the
 * whole list; readers only ever get a copy.
 */
package com.mivetix.modules.replay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CameraTrack {
    private final String id; private final String name;
    private final List<CameraKeyframe> keyframes = new ArrayList<>();

    public CameraTrack(String id, String name) { this.id = id; this.name = name; }

    public String id() { return id; }
    public String name() { return name; }
    /**
     * List.sort is stable, so keyframes sharing a positionMs keep the order they were added in.
     */
    public void addKeyframe(CameraKeyframe kf) { keyframes.add(kf); keyframes.sort(Comparator.comparingLong(CameraKeyframe::positionMs)); }
    /**
     * Every keyframe with a matching id is removed, not just the first; keyframes with a null id
     * are never removed.
     */
    public void removeKeyframe(String id) { keyframes.removeIf(k -> k.id() != null && k.id().equals(id)); }
    public List<CameraKeyframe> keyframes() { return List.copyOf(keyframes); }
    public void clear() { keyframes.clear(); }
}
