package com.mivetix.modules.builder.planner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Lays out structures as layers of placed blocks and sorts block ids into material groups.
 */
public final class StructurePlanner {

    /** Material group of a block id, as getBlockType sorts them. */
    public enum BlockType {
        VALUABLE, LIGHTING, REDSTONE, FUNCTIONAL, DECORATION, NATURAL, COMMON
    }

    /**
     * One block at structure coordinates. blockState holds the block's properties (e.g.
     * facing=north) and tileData the data of a block entity, if any.
     */
    public record PlacedBlock(int x, int y, int z, String blockType,
                              Map<String, String> blockState, Map<String, String> tileData) {
        public PlacedBlock {
            blockState = blockState == null ? Map.of() : Map.copyOf(blockState);
            tileData = tileData == null ? Map.of() : Map.copyOf(tileData);
        }

        /** The id with its properties in brackets, sorted by name: "minecraft:oak_stairs[facing=north]". */
        public String toFullBlockString() {
            if (blockState.isEmpty()) return blockType;
            return blockType + blockState.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining(",", "[", "]"));
        }
    }

    /** The blocks of one horizontal layer at height y. */
    public record Layer(int y, List<PlacedBlock> blocks) {
        public Layer {
            blocks = List.copyOf(blocks);
        }
    }

    /** A named width x height x depth box with its layers, ordered by ascending y. */
    public record Structure(String name, int width, int height, int depth, List<Layer> layers) {
        public Structure {
            layers = layers.stream().sorted(Comparator.comparingInt(Layer::y)).toList();
        }

        public Structure(String name, int width, int height, int depth) {
            this(name, width, height, depth, List.of());
        }

        public Structure withLayers(List<Layer> newLayers) {
            return new Structure(name, width, height, depth, newLayers);
        }

        public long totalBlocks() {
            return layers.stream().mapToLong(l -> l.blocks().size()).sum();
        }
    }

    /** Block counts per block id and per material group. */
    public record MaterialList(Map<String, Long> blockCounts, Map<BlockType, Long> blockTypeCounts) {
        public long totalBlocks() {
            return blockCounts.values().stream().mapToLong(Long::longValue).sum();
        }

        public boolean isEmpty() {
            return blockCounts.isEmpty();
        }
    }

    public Structure createStructure(String name, int width, int height, int depth) {
        return new Structure(name, width, height, depth);
    }

    /** Returns a copy of the structure with the blocks added at height y, joined to any layer already there. */
    public Structure addLayer(Structure structure, int y, List<PlacedBlock> blocks) {
        List<Layer> layers = new ArrayList<>();
        List<PlacedBlock> atY = new ArrayList<>();
        for (Layer layer : structure.layers()) {
            if (layer.y() == y) atY.addAll(layer.blocks());
            else layers.add(layer);
        }
        atY.addAll(blocks);
        layers.add(new Layer(y, atY));
        return structure.withLayers(layers);
    }

    /**
     * First match wins, so the groups are checked in priority order. An iron_door is VALUABLE
     * before it can be FUNCTIONAL, sea_lantern and glowstone are LIGHTING before "stone" makes
     * them NATURAL, and redstone_lamp is REDSTONE.
     */
    public BlockType getBlockType(String blockType) {
        if (blockType.contains("diamond") || blockType.contains("emerald") || blockType.contains("netherite") ||
                blockType.contains("gold") || blockType.contains("iron") || blockType.contains("copper") ||
                blockType.contains("beacon") || blockType.contains("conduit")) {
            return BlockType.VALUABLE;
        }
        if (blockType.contains("torch") || blockType.contains("lantern") || blockType.contains("glowstone") ||
                blockType.contains("sea_lantern") || blockType.contains("shroomlight") || blockType.contains("campfire")) {
            return BlockType.LIGHTING;
        }
        if (blockType.contains("redstone") || blockType.contains("piston") || blockType.contains("observer") ||
                blockType.contains("repeater") || blockType.contains("comparator") || blockType.contains("dispenser")) {
            return BlockType.REDSTONE;
        }
        if (blockType.contains("chest") || blockType.contains("furnace") || blockType.contains("crafting") ||
                blockType.contains("hopper") || blockType.contains("door") || blockType.contains("trapdoor")) {
            return BlockType.FUNCTIONAL;
        }
        if (blockType.contains("wool") || blockType.contains("glass") || blockType.contains("carpet") ||
                blockType.contains("banner") || blockType.contains("flower") || blockType.contains("fence") ||
                blockType.contains("stairs") || blockType.contains("slab")) {
            return BlockType.DECORATION;
        }
        if (blockType.contains("grass") || blockType.contains("dirt") || blockType.contains("sand") ||
                blockType.contains("stone") || blockType.contains("log") || blockType.contains("leaf") ||
                blockType.contains("leaves") ||
                blockType.contains("netherrack") || blockType.contains("end_stone")) {
            return BlockType.NATURAL;
        }
        return BlockType.COMMON;
    }
}
