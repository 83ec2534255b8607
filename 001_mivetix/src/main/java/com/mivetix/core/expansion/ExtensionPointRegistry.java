package com.mivetix.core.expansion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ExtensionPointRegistry {

    private static final Logger log = LoggerFactory.getLogger(ExtensionPointRegistry.class);

    private final ConcurrentHashMap<String, ExtensionPoint> registry = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first id is "ext-1", then "ext-2". Ids are never reused, and the same
     * name registered twice gets two ids.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Register a new extension point.
     *
     * @param name        the extension point name
     * @param description the extension point description
     * @param version     the version string
     * @return the generated extension point
     */
    public ExtensionPoint register(String name, String description, String version) {
        String id = "ext-" + counter.incrementAndGet();
        // New points always start as not deprecated, with registeredAt in epoch milliseconds.
        ExtensionPoint point = new ExtensionPoint(id, name, description, version, false, System.currentTimeMillis());
        registry.put(id, point);
        log.info("Extension point registered: {}", id);
        return point;
    }

    /**
     * Get an extension point by its ID.
     *
     * @param extensionId the extension identifier
     * @return the extension point, or null if not found
     */
    public ExtensionPoint get(String extensionId) {
        return registry.get(extensionId);
    }

    /**
     * Get all registered extension points.
     *
     * @return list of all extension points
     */
    public List<ExtensionPoint> list() {
        // An unmodifiable snapshot with no defined order.
        return List.copyOf(registry.values());
    }

    /**
     * Deprecate an extension point by replacing it with a deprecated copy.
     *
     * @param extensionId the extension identifier
     * @return the updated extension point, or null if not found
     */
    public ExtensionPoint deprecate(String extensionId) {
        ExtensionPoint existing = registry.get(extensionId);
        if (existing == null) {
            return null;
        }
        // Records cannot be changed in place, so the whole entry is replaced. Id, version and
        // registeredAt are kept. Deprecating an already deprecated point just stores an identical
        // copy.
        ExtensionPoint deprecated = new ExtensionPoint(
                existing.extensionId(),
                existing.name(),
                existing.description(),
                existing.version(),
                true,
                existing.registeredAt());
        registry.put(extensionId, deprecated);
        log.info("Extension point deprecated: {}", extensionId);
        return deprecated;
    }

    /**
     * Search extension points by name or description.
     *
     * @param query the search query
     * @return list of matching extension points
     */
    public List<ExtensionPoint> search(String query) {
        // Case-insensitive substring match on name or description. An empty query matches every
        // point, and a null query throws. Deprecated points are included.
        String lower = query.toLowerCase();
        ArrayList<ExtensionPoint> results = new ArrayList<>();
        for (ExtensionPoint p : registry.values()) {
            if (p.name().toLowerCase().contains(lower) || p.description().toLowerCase().contains(lower)) {
                results.add(p);
            }
        }
        // A new mutable list with no defined order. Changing it does not affect the registry.
        return results;
    }

    /**
     * Get the total number of registered extension points.
     *
     * @return the count
     */
    public int count() {
        return registry.size();
    }
}
