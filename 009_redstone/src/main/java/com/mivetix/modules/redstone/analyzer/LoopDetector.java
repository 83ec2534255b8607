package com.mivetix.modules.redstone.analyzer;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.simulator.TickSimulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detects circuit loops and analyzes oscillation, torch burnout, and race conditions.
 * Uses topological analysis and simulation to detect cycles.
 */
public class LoopDetector {

    /**
     * components() is a read-only view; the componentIds() accessor returns the list itself.
     */
    public record Loop(List<String> componentIds, int period, LoopType type) {
        public List<String> components() { return Collections.unmodifiableList(componentIds); }

        public enum LoopType {
            STABLE_LOOP,       // Closed loop without detected oscillation
            OSCILLATING,       // Signal that alternates
            BURNOUT_RISK       // Torch-based loop that may burn out
        }
    }

    /**
     * Shared with the caller. detectLoops and hasRaceCondition each run buildCircuit on it and
     * tick it forward.
     */
    private final TickSimulator simulator;

    /** Number of torch state changes at which a loop counts as a burnout risk */
    private static final int TORCH_BURNOUT_THRESHOLD = 8;
    private static final int BURNOUT_WINDOW_TICKS = 4;

    public LoopDetector(TickSimulator simulator) {
        this.simulator = simulator;
    }

    // ---- Public API ----

    /**
     * Detect all loops in the circuit.
     */
    public List<Loop> detectLoops(Circuit circuit) {
        List<Loop> loops = new ArrayList<>();
        // Cycles come from the static layout alone; the simulation below only labels them.
        List<Cycle> topologicalCycles = findTopologicalCycles(circuit);
        Map<String, Integer> torchChangeCount = new HashMap<>();

        // Run simulation to detect runtime behavior
        simulator.buildCircuit(circuit);
        // Stops at the first repeated state hash; the remaining ticks are then run so the history
        // covers the full window. History arrays are ticks+1 long, so a torch needs at least eight
        // ticks of history to reach the burnout threshold.
        int ticks = simulateForDetection(100);
        for (; ticks < 100; ticks++) simulator.tick();
        Map<String, int[]> history = collectHistory(ticks);

        // Count torch state changes (for burnout detection)
        for (var entry : history.entrySet()) {
            String id = entry.getKey();
            var comp = circuit.get(id);
            // Only torches at or above the threshold are stored, so the map doubles as the burnout
            // set.
            if (comp instanceof Component.Torch) {
                int changes = countChanges(entry.getValue());
                if (changes >= TORCH_BURNOUT_THRESHOLD) {
                    torchChangeCount.put(id, changes);
                }
            }
        }

        // Classify each topological cycle
        for (Cycle cycle : topologicalCycles) {
            List<String> compIds = cycle.componentIds;
            Loop.LoopType type = classifyLoopType(circuit, compIds, history, torchChangeCount);
            int period = detectLoopPeriod(compIds, history);
            loops.add(new Loop(compIds, period, type));
        }

        return loops;
    }

    /**
     * Check if the circuit has any race conditions (signal timing ambiguity).
     */
    public boolean hasRaceCondition(Circuit circuit) {
        // Simplified check: look for oscillating components in loops
        List<Cycle> cycles = findTopologicalCycles(circuit);
        // No cycles means no race condition, and the simulation is skipped.
        if (cycles.isEmpty()) return false;

        // Run a quick simulation
        simulator.buildCircuit(circuit);
        for (int t = simulateForDetection(50); t < 50; t++) simulator.tick();
        // Always 51 slots per component, all filled by the 50 ticks run above.
        Map<String, int[]> history = collectHistory(50);

        for (Cycle cycle : cycles) {
            if (hasOscillation(cycle.componentIds, history)) {
                return true;
            }
        }
        return false;
    }

    // ---- Cycle detection (DFS) ----

    /** A topological cycle: ordered list of component IDs forming a closed loop. */
    private record Cycle(List<String> componentIds) {}

    /** Find all topological cycles in the circuit's component graph. */
    private List<Cycle> findTopologicalCycles(Circuit circuit) {
        Map<String, List<String>> adjacency = buildAdjacencyMap(circuit);
        List<Cycle> cycles = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Set<String> recStack = new HashSet<>();

        // Roots follow the components map's iteration order, which affects which cycles are found
        // and their order.
        for (String id : circuit.getComponents().keySet()) {
            if (!visited.contains(id)) {
                List<String> path = new ArrayList<>();
                dfsCycle(id, adjacency, visited, recStack, path, cycles);
            }
        }

        // Remove duplicates
        Set<Set<String>> uniqueCycles = new HashSet<>();
        List<Cycle> deduped = new ArrayList<>();
        for (Cycle cycle : cycles) {
            // Cycles over the same set of ids count as one whatever their order; the first found
            // is kept.
            Set<String> set = new HashSet<>(cycle.componentIds);
            if (uniqueCycles.add(set)) {
                deduped.add(cycle);
            }
        }

        return deduped;
    }

    /**
     * Depth-first search that records a cycle at each edge back to a node still on the current
     * path. Edges to nodes already finished are ignored, so not every simple cycle is listed.
     */
    private void dfsCycle(String node, Map<String, List<String>> adjacency,
                          Set<String> visited, Set<String> recStack,
                          List<String> path, List<Cycle> cycles) {
        visited.add(node);
        recStack.add(node);
        path.add(node);

        for (String neighbor : adjacency.getOrDefault(node, List.of())) {
            if (!visited.contains(neighbor)) {
                dfsCycle(neighbor, adjacency, visited, recStack, path, cycles);
            } else if (recStack.contains(neighbor)) {
                // Found a cycle — extract it from the path
                int startIdx = path.indexOf(neighbor);
                // path and recStack hold the same nodes during recursion, so the index is found
                // whenever the neighbour is on the stack.
                if (startIdx >= 0) {
                    List<String> cycle = new ArrayList<>(path.subList(startIdx, path.size()));
                    // Neighbours are listed both ways, so a two-node "cycle" is only the edge back
                    // to the parent; a real loop has at least three components.
                    if (cycle.size() >= 3) {
                        cycles.add(new Cycle(cycle));
                    }
                }
            }
        }

        // Undone in this order so path and recStack match again for the caller.
        path.remove(path.size() - 1);
        recStack.remove(node);
    }

    /**
     * Same neighbour rule as ClockDetector.getNeighbors: the wire's neighbour list plus anything
     * one step away along each Direction. Lists may hold duplicates.
     */
    private Map<String, List<String>> buildAdjacencyMap(Circuit circuit) {
        Map<String, List<String>> adj = new HashMap<>();
        for (var entry : circuit.getComponents().entrySet()) {
            String id = entry.getKey();
            var comp = entry.getValue();
            List<String> neighbors = new ArrayList<>();

            if (comp instanceof Component.Wire wire) {
                neighbors.addAll(wire.neighbors());
            }
            var pos = comp.position();
            for (var dir : Component.Direction.values()) {
                var np = new Component.Position(pos.x() + dir.dx(), pos.y() + dir.dy(), pos.z() + dir.dz());
                for (var c : circuit.getComponentsAt(np)) {
                    neighbors.add(c.id());
                }
            }
            adj.put(id, neighbors);
        }
        return adj;
    }

    // ---- Simulation helpers ----

    private int simulateForDetection(int maxTicks) {
        Map<Integer, Integer> stateHashes = new HashMap<>();
        for (int t = 0; t < maxTicks; t++) {
            Map<String, Integer> state = simulator.getCurrentState();
            int hash = state.hashCode();
            if (stateHashes.containsValue(hash)) {
                return t;
            }
            stateHashes.put(t, hash);
            simulator.tick();
        }
        return maxTicks;
    }

    /**
     * Arrays are indexed by tick and sized ticks+1. Only ids in the simulator's circuit get an
     * array; state entries for other ids are dropped.
     */
    private Map<String, int[]> collectHistory(int ticks) {
        Map<String, int[]> history = new HashMap<>();
        if (ticks <= 0) return history;
        for (String id : simulator.getCircuit().getComponents().keySet()) {
            history.put(id, new int[ticks + 1]);
        }
        // Fill history from simulator's state at each tick
        for (long t = 0; t <= ticks && t <= simulator.getTickCount(); t++) {
            Map<String, Integer> state = simulator.getState(t);
            int idx = (int) t;
            for (var entry : state.entrySet()) {
                int[] arr = history.get(entry.getKey());
                if (arr != null) arr[idx] = entry.getValue();
            }
        }
        return history;
    }

    /**
     * Counts adjacent differences; arrays of length 0 or 1 give 0.
     */
    private int countChanges(int[] values) {
        int changes = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] != values[i - 1]) changes++;
        }
        return changes;
    }

    // ---- Loop classification ----

    private boolean hasOscillation(List<String> ids, Map<String, int[]> history) {
        for (String id : ids) {
            int[] values = history.get(id);
            // Needs six samples and four changes. Example: 0,15,0,15,0,15 has five changes and
            // oscillates.
            if (values == null || values.length < 6) continue;
            // Oscillating if the signal changed at least four times
            int changes = countChanges(values);
            if (changes >= 4) return true;
        }
        return false;
    }

    /**
     * Burnout risk outranks oscillation, which outranks a stable loop.
     */
    private Loop.LoopType classifyLoopType(Circuit circuit, List<String> compIds,
                                           Map<String, int[]> history,
                                           Map<String, Integer> torchChanges) {
        // Check for torch burnout risk first
        boolean hasTorchBurnout = false;
        for (var entry : torchChanges.entrySet()) {
            if (compIds.contains(entry.getKey()) && entry.getValue() >= TORCH_BURNOUT_THRESHOLD) {
                hasTorchBurnout = true;
                break;
            }
        }
        if (hasTorchBurnout) return Loop.LoopType.BURNOUT_RISK;

        // Check for oscillation
        if (hasOscillation(compIds, history)) return Loop.LoopType.OSCILLATING;

        return Loop.LoopType.STABLE_LOOP;
    }

    private int detectLoopPeriod(List<String> ids, Map<String, int[]> history) {
        // Use the first component with enough history for period detection
        for (String id : ids) {
            int[] values = history.get(id);
            if (values == null || values.length < 6) continue;
            // Find minimum repeating period
            for (int period = 2; period <= Math.min(20, values.length / 2); period++) {
                boolean matches = true;
                for (int i = period; i < Math.min(values.length, period * 3); i++) {
                    if (values[i] != values[i - period]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) return period;
            }
        }
        // Also returned when every history in the loop is shorter than six samples.
        return 4; // Default oscillation period
    }
}
