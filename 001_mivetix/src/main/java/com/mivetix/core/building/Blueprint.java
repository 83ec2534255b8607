package com.mivetix.core.building;

import java.util.List;

/**
 * A building plan: its footprint (width along x, depth along z) and the blocks placed in it.
 */
public record Blueprint(String blueprintId, String name, String author, int width, int depth,
                        List<Block> blocks) {

    public Blueprint {
        blocks = List.copyOf(blocks);
    }

    /**
     * One block of the plan at its position inside the footprint.
     */
    public record Block(int x, int y, int z, String blockId) {}
}
