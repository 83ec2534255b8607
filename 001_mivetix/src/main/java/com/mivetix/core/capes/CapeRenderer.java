/*
 * Records, for each cape id, the frame it was last rendered at and whether it is visible. It also
 * holds one render quality setting shared by all capes.
 */
package com.mivetix.core.capes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CapeRenderer {
    private static final Logger log = LoggerFactory.getLogger(CapeRenderer.class);

    private final ConcurrentMap<String, Boolean> visibility = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Integer> frameStates = new ConcurrentHashMap<>();
    private volatile String quality = "high";

    /**
     * Only stores the frame number, replacing the previous one, and returns true for any non-null
     * id.
     */
    public boolean render(String capeId, int frame) {
        if (capeId == null) {
            return false;
        }
        frameStates.put(capeId, frame);
        log.debug("Rendered cape {} at frame {}", capeId, frame);
        return true;
    }

    public void setVisible(String capeId, boolean visible) {
        if (capeId == null) {
            return;
        }
        visibility.put(capeId, visible);
        log.debug("Cape {} visibility set to {}", capeId, visible);
    }

    /**
     * A cape that was never given a visibility counts as hidden.
     */
    public boolean isVisible(String capeId) {
        if (capeId == null) {
            return false;
        }
        return visibility.getOrDefault(capeId, false);
    }

    /**
     * Lists every cape rendered at least once, since no method here removes frame entries. The set
     * is an immutable copy.
     */
    public Set<String> activeRenders() {
        return Set.copyOf(frameStates.keySet());
    }

    public String renderQuality() {
        return quality;
    }

    /**
     * A null quality is ignored, so the value starts as "high" and is never null.
     */
    public void setRenderQuality(String quality) {
        if (quality != null) {
            this.quality = quality;
        }
    }
}
