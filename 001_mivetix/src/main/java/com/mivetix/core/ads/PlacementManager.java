/*
 * Registry of ad placements keyed by their own id; registering logs the id and lookups return the
 * stored placement.
 */
package com.mivetix.core.ads;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The places in the client where an ad can be shown, by id.
 */
public class PlacementManager {

    private static final Logger log = LoggerFactory.getLogger(PlacementManager.class);

    public record Placement(String id, String name, boolean active) {}

    private final Map<String, Placement> placements = new ConcurrentHashMap<>();

    /**
     * Registering an id again replaces the earlier placement without any warning.
     */
    public void register(Placement placement) {
        placements.put(placement.id(), placement);
        log.info("Ad placement registered: {}", placement.id());
    }

    /**
     * Returns null for an id never registered; the active flag is not checked here.
     */
    public Placement getPlacement(String placementId) {
        return placements.get(placementId);
    }
}
