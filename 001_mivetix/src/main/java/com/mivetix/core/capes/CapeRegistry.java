/*
 * Holds cape records by id in a concurrent map and registers each id at most once. Lookups, full
 * listings and type filters are all answered from that same map.
 */
package com.mivetix.core.capes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CapeRegistry {
    private static final Logger log = LoggerFactory.getLogger(CapeRegistry.class);

    /**
     * register requires only the id, so any other component may be null.
     */
    public record Cape(String id, String name, String type, String texture, String owner, boolean animated) {}

    private final ConcurrentMap<String, Cape> capes = new ConcurrentHashMap<>();

    public boolean register(Cape cape) {
        if (cape == null || cape.id() == null) {
            return false;
        }
        // putIfAbsent makes the first registration of an id win atomically. A second cape with the
        // same id returns false and leaves the stored cape unchanged.
        Cape existing = capes.putIfAbsent(cape.id(), cape);
        if (existing != null) {
            return false;
        }
        log.info("Registered cape: {}", cape.id());
        return true;
    }

    public boolean unregister(String capeId) {
        if (capeId == null) {
            return false;
        }
        Cape removed = capes.remove(capeId);
        if (removed != null) {
            log.info("Unregistered cape: {}", capeId);
            return true;
        }
        return false;
    }

    public Cape get(String capeId) {
        if (capeId == null) {
            return null;
        }
        return capes.get(capeId);
    }

    public List<Cape> all() {
        return List.copyOf(capes.values());
    }

    /**
     * A cape whose type is null never matches, because the comparison is called on the given type.
     */
    public List<Cape> findByType(String type) {
        if (type == null) {
            return List.of();
        }
        return capes.values().stream()
                .filter(c -> type.equals(c.type()))
                .toList();
    }

    public int count() {
        return capes.size();
    }
}
