package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders blueprint data into a grid structure, caching each rendered layer.
 */
public class BlueprintRenderer {
    private static final Logger log = LoggerFactory.getLogger(BlueprintRenderer.class);

    /**
     * Cached layers are kept until a clearCache call and are never rebuilt when a blueprint
     * changes.
     */
    private final Map<String, RenderedLayer> layerCache = new ConcurrentHashMap<>();

    /**
     * Renders a single layer of a blueprint.
     */
    public RenderedLayer renderLayer(Blueprint blueprint, int layerY) {
        // The key starts with the blueprint id and a colon, which is the prefix clearCache(String)
        // matches on.
        String cacheKey = blueprint.blueprintId() + ":layer:" + layerY;
        RenderedLayer cached = layerCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        // Build 2D grid representation of the layer
        String[][] grid = new String[blueprint.width()][blueprint.depth()];
        // The grid is indexed [x][z], sized width by depth, and every cell starts as "air".
        for (int x = 0; x < blueprint.width(); x++) {
            for (int z = 0; z < blueprint.depth(); z++) {
                grid[x][z] = "air"; // default
            }
        }
        // Blocks of this layer that lie inside the footprint replace the default.
        for (Blueprint.Block block : blueprint.blocks()) {
            if (block.y() == layerY && block.x() >= 0 && block.x() < blueprint.width()
                    && block.z() >= 0 && block.z() < blueprint.depth()) {
                grid[block.x()][block.z()] = block.blockId();
            }
        }

        RenderedLayer layer = new RenderedLayer(blueprint.blueprintId(), layerY, grid,
                blueprint.width(), blueprint.depth());
        layerCache.put(cacheKey, layer);

        log.debug("Rendered layer {} for blueprint {}", layerY, blueprint.name());
        return layer;
    }

    /**
     * Clears all cached renders.
     */
    public void clearCache() {
        layerCache.clear();
    }

    /**
     * Clears cached renders for a specific blueprint.
     */
    public void clearCache(String blueprintId) {
        // Only keys beginning with the id plus ':' go, so for id "a" the key "a:layer:3" is
        // removed but "ab:layer:3" stays.
        layerCache.entrySet().removeIf(e -> e.getKey().startsWith(blueprintId + ":"));
    }

    public record RenderedLayer(String blueprintId, int layerY, String[][] grid,
                                int width, int depth) {}
}
