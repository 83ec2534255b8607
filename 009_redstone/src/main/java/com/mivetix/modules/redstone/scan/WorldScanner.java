/*
 * Turns a box of world blocks into a Circuit of simulated components. scan reads every position in
 * an inclusive box through a BlockProvider, keeps only the listed redstone ids as ScannedBlock
 * records, and passes them to scanFromBlocks. That method walks breadth-first over scanned blocks
 * one Direction step apart, starting from power sources. It builds one Component per visited
 * position, then gives each wire the ids of the components built around it. scanChunk is scan with
 * bounds derived from chunk coordinates, and all working state is local to each call.
 */
package com.mivetix.modules.redstone.scan;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class WorldScanner {

    /**
     * Ids that scan keeps; any other id is dropped before its state is read. Some ids here have no
     * case in buildComponent, so they take part in the walk as links but yield no component.
     */
    private static final Set<String> REDSTONE_BLOCK_IDS = Set.of(
            "redstone_wire", "repeater", "comparator", "redstone_torch",
            "observer", "piston", "sticky_piston", "hopper",
            "dropper", "dispenser", "lever", "stone_button",
            "oak_button", "stone_pressure_plate", "oak_pressure_plate",
            "redstone_block", "target", "note_block", "redstone_lamp",
            "daylight_detector", "tripwire_hook", "trapped_chest",
            "lectern", "sculk_sensor", "calibrated_sculk_sensor"
    );

    /**
     * Seeds for the walk in scanFromBlocks: when at least one is present, only blocks reachable
     * from them through chains of scanned neighbors end up in the circuit.
     */
    private static final Set<String> POWER_SOURCES = Set.of(
            "lever", "stone_button", "oak_button", "stone_pressure_plate",
            "oak_pressure_plate", "redstone_block", "redstone_torch"
    );

    /**
     * Bounds are inclusive on both ends, and the loops run y outermost, then x, then z; if a min
     * exceeds its max, that axis yields nothing and an empty circuit is returned.
     */
    public Circuit scan(BlockProvider provider, int minX, int minY, int minZ,
                        int maxX, int maxY, int maxZ) {
        List<ScannedBlock> allBlocks = new ArrayList<>();

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    String blockId = provider.getBlockId(x, y, z);
                    // The null check must come first, because Set.of sets throw
                    // NullPointerException from contains(null).
                    if (blockId == null || blockId.isEmpty() || blockId.equals("air")
                            || blockId.equals("cave_air") || blockId.equals("void_air")) {
                        continue;
                    }
                    if (!REDSTONE_BLOCK_IDS.contains(blockId)) {
                        continue;
                    }
                    String blockState = provider.getBlockState(x, y, z);
                    String orientation = provider.getBlockOrientation(x, y, z);
                    Map<String, String> nbtData = provider.getNbtData(x, y, z);
                    // A provider may return null here; an empty map keeps the record's nbtData
                    // non-null.
                    if (nbtData == null) {
                        nbtData = Map.of();
                    }
                    // The arithmetic shift floors toward negative infinity: x = 17 gives chunk 1,
                    // and x = -1 gives chunk -1 rather than 0.
                    allBlocks.add(new ScannedBlock(x, y, z, blockId, blockState, orientation, nbtData,
                            x >> 4, z >> 4));
                }
            }
        }

        return scanFromBlocks(allBlocks);
    }

    public Circuit scanFromBlocks(List<ScannedBlock> blocks) {
        Objects.requireNonNull(blocks);
        Circuit circuit = new Circuit();
        // A null list has already thrown above; an empty one returns an empty circuit.
        if (blocks.isEmpty()) {
            return circuit;
        }

        // posKeyToBlock drives neighbor lookups, builtComponents maps a position to the component
        // made there, and wireToBlockKey maps a wire id back to its position key. If two blocks
        // share a position, the later one wins in posKeyToBlock.
        Map<String, ScannedBlock> posKeyToBlock = new HashMap<>();
        Map<String, Component> builtComponents = new HashMap<>();
        Map<String, String> wireToBlockKey = new HashMap<>();
        Set<String> wirePositions = new HashSet<>();
        // Incremented for every visited position, including those whose block builds no component,
        // so the numbers in ids can skip values.
        int compCounter = 0;

        for (ScannedBlock block : blocks) {
            String posKey = posKey(block.x, block.y, block.z);
            posKeyToBlock.put(posKey, block);
            if (block.blockId.equals("redstone_wire")) {
                wirePositions.add(posKey);
            }
        }

        List<ScannedBlock> seedBlocks = new ArrayList<>();
        for (ScannedBlock block : blocks) {
            if (POWER_SOURCES.contains(block.blockId)) {
                seedBlocks.add(block);
            }
        }

        // With no power source present, every block becomes a seed, so the whole set is built
        // rather than nothing.
        if (seedBlocks.isEmpty()) {
            seedBlocks.addAll(blocks);
        }

        Set<String> visitedPositions = new HashSet<>();
        Deque<ScannedBlock> bfsQueue = new ArrayDeque<>(seedBlocks);

        while (!bfsQueue.isEmpty()) {
            ScannedBlock block = bfsQueue.poll();
            String posKey = posKey(block.x, block.y, block.z);
            // A position can be queued several times before it is polled, once by each neighbor,
            // so visiting is decided here: Set.add returns false for a position already handled.
            if (!visitedPositions.add(posKey)) continue;

            // Null comes back for ids without a case; such a block is still expanded below, so it
            // links its neighbors into the walk.
            Component component = buildComponent(block, compCounter++);
            if (component != null) {
                circuit.add(component);
                builtComponents.put(posKey, component);
                if (component instanceof Component.Wire) {
                    wireToBlockKey.put(component.id(), posKey);
                }
            }

            // Only positions holding a scanned block are followed, so an empty or filtered-out
            // position stops the walk in that direction.
            for (Component.Direction dir : Component.Direction.values()) {
                int nx = block.x + dir.dx();
                int ny = block.y + dir.dy();
                int nz = block.z + dir.dz();
                String neighborKey = posKey(nx, ny, nz);
                if (posKeyToBlock.containsKey(neighborKey) && !visitedPositions.contains(neighborKey)) {
                    bfsQueue.add(posKeyToBlock.get(neighborKey));
                }
            }
        }

        // Neighbors can only be filled in after every reachable position has a component. Each
        // wire lists the ids of components one Direction step away, wires included, and its
        // circuit entry is replaced by the copy from withNeighbors.
        Map<String, Component> updatedWires = new HashMap<>();
        for (Component comp : circuit.getComponents().values()) {
            if (comp instanceof Component.Wire wire) {
                List<String> neighbors = new ArrayList<>();
                int px = wire.x();
                int py = wire.y();
                int pz = wire.z();
                for (Component.Direction dir : Component.Direction.values()) {
                    String nk = posKey(px + dir.dx(), py + dir.dy(), pz + dir.dz());
                    Component neighborComp = builtComponents.get(nk);
                    if (neighborComp != null) {
                        neighbors.add(neighborComp.id());
                    }
                }
                Component.Wire updated = wire.withNeighbors(neighbors);
                circuit.updateComponent(updated);
                updatedWires.put(wire.id(), updated);
            }
        }

        // Stores each neighbor-linked wire copy under its position key, falling back to a key
        // rebuilt from the wire's coordinates.
        for (Map.Entry<String, Component> entry : updatedWires.entrySet()) {
            builtComponents.put(wireToBlockKey.getOrDefault(entry.getKey(),
                    posKey(entry.getValue().x(), entry.getValue().y(), entry.getValue().z())), entry.getValue());
        }

        return circuit;
    }

    public Circuit scanChunk(int chunkX, int chunkZ, BlockProvider provider) {
        // Chunks are 16 blocks wide: chunkX = -1 gives minX = -16 and maxX = -1.
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        // The height range is inclusive, 385 layers, so one chunk costs 16 * 16 * 385 = 98,560
        // getBlockId calls.
        int minY = -64;
        int maxY = 320;
        return scan(provider, minX, minY, minZ, maxX, maxY, maxZ);
    }

    private Component buildComponent(ScannedBlock block, int counter) {
        // Joins block id, coordinates and the walk counter: a lever at (3, 64, -2) visited first
        // gives lever_3_64_-2_0.
        String id = block.blockId + "_" + block.x + "_" + block.y + "_" + block.z + "_" + counter;
        int x = block.x;
        int y = block.y;
        int z = block.z;
        Component.Direction dir = parseOrientation(block.orientation);

        // Most components start unpowered; levers read their state, a redstone block starts at 15,
        // and target is built as a RedstoneLamp.
        return switch (block.blockId) {
            case "redstone_wire" -> new Component.Wire(id, x, y, z, 0, List.of());
            case "repeater" -> {
                int delay = parseRepeaterDelay(block.blockState);
                yield new Component.Repeater(id, x, y, z, dir, delayFromInt(delay), 0, false, null);
            }
            case "comparator" -> {
                Component.CompareMode mode = parseComparatorMode(block.blockState);
                yield new Component.Comparator(id, x, y, z, dir, mode, 0, 0, 0);
            }
            case "redstone_torch" -> new Component.Torch(id, x, y, z, false, 0);
            case "observer" -> new Component.Observer(id, x, y, z, dir, 0, false);
            case "piston" -> new Component.Piston(id, x, y, z, dir, false, false, 0);
            case "sticky_piston" -> new Component.Piston(id, x, y, z, dir, true, false, 0);
            case "hopper" -> new Component.Hopper(id, x, y, z, dir, true, 0);
            case "dropper" -> new Component.Dropper(id, x, y, z, dir, 0);
            case "dispenser" -> new Component.Dispenser(id, x, y, z, dir, 0);
            case "lever" -> {
                boolean active = parseActive(block.blockState);
                yield new Component.Lever(id, x, y, z, active);
            }
            case "stone_button" -> new Component.Button(id, x, y, z, Component.ButtonType.STONE, false, 0);
            case "oak_button" -> new Component.Button(id, x, y, z, Component.ButtonType.WOOD, false, 0);
            case "stone_pressure_plate" -> new Component.PressurePlate(id, x, y, z, Component.PressurePlateType.STONE, false);
            case "oak_pressure_plate" -> new Component.PressurePlate(id, x, y, z, Component.PressurePlateType.WOOD, false);
            case "redstone_block" -> new Component.RedstoneBlock(id, x, y, z, 15);
            case "note_block" -> new Component.NoteBlock(id, x, y, z, 0);
            case "redstone_lamp" -> new Component.RedstoneLamp(id, x, y, z, 0);
            case "target" -> new Component.RedstoneLamp(id, x, y, z, 0);
            default -> null;
        };
    }

    /**
     * Matching ignores case; null, the provider's default empty string and any unknown value all
     * give NORTH.
     */
    private Component.Direction parseOrientation(String orientation) {
        if (orientation == null) return Component.Direction.NORTH;
        return switch (orientation.toLowerCase()) {
            case "north" -> Component.Direction.NORTH;
            case "south" -> Component.Direction.SOUTH;
            case "east" -> Component.Direction.EAST;
            case "west" -> Component.Direction.WEST;
            case "up" -> Component.Direction.UP;
            case "down" -> Component.Direction.DOWN;
            default -> Component.Direction.NORTH;
        };
    }

    /**
     * Substring checks on the raw state text: "facing=east,delay=3" gives 3, and null or a state
     * with no delay entry gives 1.
     */
    private int parseRepeaterDelay(String blockState) {
        if (blockState == null) return 1;
        if (blockState.contains("delay=2")) return 2;
        if (blockState.contains("delay=3")) return 3;
        if (blockState.contains("delay=4")) return 4;
        if (blockState.contains("delay=1")) return 1;
        return 1;
    }

    /**
     * Any value other than 2, 3 or 4 maps to DELAY_1.
     */
    private Component.RepeaterDelay delayFromInt(int delay) {
        return switch (delay) {
            case 2 -> Component.RepeaterDelay.DELAY_2;
            case 3 -> Component.RepeaterDelay.DELAY_3;
            case 4 -> Component.RepeaterDelay.DELAY_4;
            default -> Component.RepeaterDelay.DELAY_1;
        };
    }

    /**
     * Only "mode=subtract" selects SUBTRACT; null or any other text means COMPARE.
     */
    private Component.CompareMode parseComparatorMode(String blockState) {
        if (blockState == null) return Component.CompareMode.COMPARE;
        if (blockState.contains("mode=subtract")) return Component.CompareMode.SUBTRACT;
        return Component.CompareMode.COMPARE;
    }

    /**
     * Either "powered=true" or "lit=true" in the state counts as on; null means off.
     */
    private boolean parseActive(String blockState) {
        if (blockState == null) return false;
        return blockState.contains("powered=true") || blockState.contains("lit=true");
    }

    /**
     * Separators keep keys unambiguous: (1, 23, 4) gives "1,23,4" while (12, 3, 4) gives "12,3,4".
     */
    private static String posKey(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    /**
     * Only getBlockId must be implemented, so a lambda works. The defaults give empty state and
     * orientation, which parse as NORTH, delay 1, COMPARE and inactive, plus an empty NBT map.
     */
    @FunctionalInterface
    public interface BlockProvider {
        String getBlockId(int x, int y, int z);
        default String getBlockState(int x, int y, int z) { return ""; }
        default String getBlockOrientation(int x, int y, int z) { return ""; }
        default Map<String, String> getNbtData(int x, int y, int z) { return Map.of(); }
    }

    /**
     * One kept block as read from the provider; chunkX and chunkZ come from the shift in scan.
     */
    public record ScannedBlock(int x, int y, int z, String blockId, String blockState,
                               String orientation, Map<String, String> nbtData,
                               int chunkX, int chunkZ) {}
}
