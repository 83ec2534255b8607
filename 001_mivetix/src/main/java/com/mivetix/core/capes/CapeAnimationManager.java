/*
 * Keeps an animation type and a playback speed for each cape id, in two concurrent maps that use
 * the same keys but are updated separately. setAnimation gives a newly animated cape a default
 * speed, setAnimationSpeed overrides it, and removeAnimation clears both maps. A null cape id
 * makes every method return at once with a neutral value.
 */
package com.mivetix.core.capes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CapeAnimationManager {
    private static final Logger log = LoggerFactory.getLogger(CapeAnimationManager.class);

    private final ConcurrentMap<String, String> animations = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Double> speeds = new ConcurrentHashMap<>();

    /**
     * A null type clears only the animation and keeps the stored speed. putIfAbsent keeps any
     * speed set earlier, so setting the type again does not reset a speed of 2.5 back to 1.0.
     */
    public void setAnimation(String capeId, String animationType) {
        if (capeId == null) {
            return;
        }
        if (animationType == null) {
            animations.remove(capeId);
        } else {
            animations.put(capeId, animationType);
            speeds.putIfAbsent(capeId, 1.0);
        }
        log.debug("Animation set for cape {}: {}", capeId, animationType);
    }

    public String getAnimation(String capeId) {
        if (capeId == null) {
            return null;
        }
        return animations.get(capeId);
    }

    public boolean isAnimated(String capeId) {
        if (capeId == null) {
            return false;
        }
        return animations.containsKey(capeId);
    }

    /**
     * Returns 0.0 for a cape with no stored speed, which differs from the 1.0 a cape gets on its
     * first setAnimation.
     */
    public double animationSpeed(String capeId) {
        if (capeId == null) {
            return 0.0;
        }
        return speeds.getOrDefault(capeId, 0.0);
    }

    public void setAnimationSpeed(String capeId, double speed) {
        if (capeId == null) {
            return;
        }
        speeds.put(capeId, speed);
        log.debug("Animation speed set for cape {}: {}", capeId, speed);
    }

    public void removeAnimation(String capeId) {
        if (capeId == null) {
            return;
        }
        animations.remove(capeId);
        speeds.remove(capeId);
        log.debug("Animation removed for cape {}", capeId);
    }
}
