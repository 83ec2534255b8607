/*
 * Runs a redstone circuit on a shared tick simulator until its power levels settle, then reports
 * per-component results. analyze and findWeakPoints both rebuild the simulator from a circuit and
 * tick it forward, while findSignalPath and getMaxPowerAt only read whatever circuit and state the
 * simulator currently holds, so they return empty lists or 0 until a circuit has been built. Graph
 * searches use one neighbour rule, wire links plus components in adjacent cells. analyze packs its
 * maps into the WireAnalysis record, whose getters fall back to the same defaults analyze fills
 * in.
 */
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
import java.util.stream.Collectors;

/**
 * Analyzes wire power and signal propagation in redstone circuits
 */
public class WireAnalyzer {
    
    /**
     * Shared with the caller; every build and tick here changes state that other users of this
     * simulator will see.
     */
    private final TickSimulator simulator;
    
    public WireAnalyzer(TickSimulator simulator) {
        this.simulator = simulator;
    }
    
    /**
     * Analyze wire properties in a circuit
     */
    public WireAnalysis analyze(Circuit circuit) {
        // Rebuilding resets the simulator to this circuit before the settle loop, so the tick
        // history read below belongs to this run.
        simulator.buildCircuit(circuit);
        
        int numTicks = simulateUntilStable();
        Map<String, Integer> finalState = new HashMap<>(simulator.getCurrentState());
        
        Map<String, Integer> maxPower = new HashMap<>();
        Map<String, Integer> propagationTicks = new HashMap<>();
        
        // Replays the recorded history tick by tick, capped by both the settle count and the ticks
        // the simulator reports. Each component keeps the highest level it ever reached and the
        // first tick it was above zero.
        for (long t = 0; t <= numTicks && t <= simulator.getTickCount(); t++) {
            Map<String, Integer> state = simulator.getState(t);
            for (Map.Entry<String, Integer> entry : state.entrySet()) {
                maxPower.merge(entry.getKey(), entry.getValue(), Math::max);
                if (entry.getValue() > 0 && !propagationTicks.containsKey(entry.getKey())) {
                    propagationTicks.put(entry.getKey(), (int)t);
                }
            }
        }
        
        // Components never seen powered get -1 as propagation tick and 0 as peak, matching the
        // record's getter defaults.
        for (String id : circuit.getComponents().keySet()) {
            propagationTicks.putIfAbsent(id, -1);
            maxPower.putIfAbsent(id, 0);
        }
        
        Map<String, Float> fastestPathDistances = computeFastestPaths(circuit, simulator);
        
        return new WireAnalysis(finalState, maxPower, fastestPathDistances, propagationTicks);
    }
    
    /**
     * Find the shortest signal propagation path between two components
     */
    public List<Component> findSignalPath(String originId, String destinationId) {
        Circuit circuit = simulator.getCircuit();
        if (circuit == null) return List.of();
        
        Component origin = circuit.get(originId);
        Component destination = circuit.get(destinationId);
        if (origin == null || destination == null) return List.of();
        
        // BFS
        Map<String, String> parentMap = new HashMap<>();
        Set<String> visited = new HashSet<>();
        List<String> queue = new ArrayList<>();
        
        queue.add(originId);
        visited.add(originId);
        
        // Breadth-first search with the list used as a FIFO queue, so the first time the
        // destination is dequeued it is reached in the fewest hops.
        while (!queue.isEmpty()) {
            String current = queue.remove(0);
            
            // Walks parent links back from the destination; the origin has no parent, which ends
            // the walk, and reversing gives origin-first order. If origin equals destination the
            // path is just that one component.
            if (current.equals(destinationId)) {
                List<Component> path = new ArrayList<>();
                String node = destinationId;
                while (node != null) {
                    Component comp = circuit.get(node);
                    if (comp != null) {
                        path.add(comp);
                    }
                    node = parentMap.get(node);
                }
                Collections.reverse(path);
                return path;
            }
            
            Component comp = circuit.get(current);
            if (comp == null) continue;
            
            List<String> neighbors = getConnectedNeighbors(circuit, comp);
            for (String neighbor : neighbors) {
                if (visited.add(neighbor)) {
                    parentMap.put(neighbor, current);
                    queue.add(neighbor);
                }
            }
        }
        
        return List.of();
    }
    
    /**
     * Get the highest current power level among components at a position
     */
    public int getMaxPowerAt(int x, int y, int z) {
        Circuit circuit = simulator.getCircuit();
        if (circuit == null) return 0;
        
        // Starting at 0 means an empty position returns 0.
        int maxPower = 0;
        List<Component> comps = circuit.getComponents(x, y, z);
        for (Component c : comps) {
            int power = simulator.getPowerLevel(c.id());
            maxPower = Math.max(maxPower, power);
        }
        return maxPower;
    }
    
    /**
     * Find all weak points in a circuit (weakly powered wires without a strong alternative feed)
     */
    public List<Component.Position> findWeakPoints() {
        Circuit circuit = simulator.getCircuit();
        if (circuit == null) return List.of();
        
        // Rebuilds and settles the current circuit, so earlier simulator state is replaced before
        // wire levels are read.
        simulator.buildCircuit(circuit);
        long initialTicks = simulator.getTickCount();
        simulateUntilStable();
        Map<String, Integer> finalPower = new HashMap<>(simulator.getCurrentState());
        
        // Collect powered wires whose level is at most 3
        List<Component.Position> weakPoints = new ArrayList<>();
        
        for (Component.Wire wire : circuit.getWires()) {
            String id = wire.id();
            int power = finalPower.getOrDefault(id, 0);
            
            // Only wires left at level 1 to 3 qualify; unpowered wires and stronger wires are
            // skipped.
            if (power > 0 && power <= 3) {
                // Weak wire - only powered weakly
                if (!hasStrongAlternativePath(circuit, simulator, wire)) {
                    weakPoints.add(wire.position());
                }
            }
        }
        
        // Advances the simulator again by as many ticks as the settle loop just ran.
        simulator.tick((int)(simulator.getTickCount() - initialTicks));
        return weakPoints;
    }
    
    /**
     * Counts neighbours whose current level is at least one above the wire's own level; two or
     * more such feeds mean the wire is not reported.
     */
    private boolean hasStrongAlternativePath(Circuit circuit, TickSimulator sim, Component.Wire wire) {
        int count = 0;
        for (String neighborId : wire.neighbors()) {
            Component neighbor = circuit.get(neighborId);
            int neighborPower = sim.getPowerLevel(neighborId);
            if (neighbor != null && neighborPower >= wire.powerLevel() + 1) {
                count++;
            }
        }
        return count >= 2;
    }
    
    /**
     * Ticks until three consecutive snapshots match the one before them, returning the loop index
     * reached. If nothing ever changes, the first snapshot differs from the empty starting map,
     * the next three match, and 3 is returned after three ticks. Gives up and returns 500 if it
     * never settles.
     */
    private int simulateUntilStable() {
        int maxTicks = 500;
        Map<String, Integer> previous = new HashMap<>();
        int stableCount = 0;
        
        for (int t = 0; t < maxTicks; t++) {
            Map<String, Integer> current = new HashMap<>(simulator.getCurrentState());
            if (current.equals(previous)) {
                stableCount++;
                if (stableCount >= 3) {
                    return t;
                }
            } else {
                stableCount = 0;
            }
            previous = current;
            simulator.tick();
        }
        
        return maxTicks;
    }
    
    /**
     * Queue-based shortest-path relaxation: every component with a positive power level starts at
     * distance 0, and a neighbour's distance drops whenever a cheaper route appears, re-queuing it
     * if it is not already waiting. For example, a powered torch next to a wire next to a repeater
     * with a two-tick delay gives the wire 1 and the repeater 3.
     */
    private Map<String, Float> computeFastestPaths(Circuit circuit, TickSimulator sim) {
        Map<String, Float> distances = new HashMap<>();
        List<String> queue = new ArrayList<>();
        
        for (Map.Entry<String, Component> entry : circuit.getComponents().entrySet()) {
            if (entry.getValue().powerLevel() > 0) {
                distances.put(entry.getKey(), 0f);
                queue.add(entry.getKey());
            }
        }
        
        while (!queue.isEmpty()) {
            String current = queue.remove(0);
            Component comp = circuit.get(current);
            if (comp == null) continue;
            
            float currentDist = distances.getOrDefault(current, Float.MAX_VALUE);
            List<String> neighbors = getConnectedNeighbors(circuit, comp);
            
            for (String neighbor : neighbors) {
                // The cost is charged for entering the neighbour. A missing neighbour costs
                // Float.MAX_VALUE, so its distance is never lowered.
                float edgeWeight = getEdgeWeight(circuit, comp, circuit.get(neighbor));
                float newDist = currentDist + edgeWeight;
                
                if (newDist < distances.getOrDefault(neighbor, Float.MAX_VALUE)) {
                    distances.put(neighbor, newDist);
                    if (!queue.contains(neighbor)) {
                        queue.add(neighbor);
                    }
                }
            }
        }
        
        // Components no source reaches keep Float.MAX_VALUE, which getSortedByFastestPath filters
        // out.
        for (String id : circuit.getComponents().keySet()) {
            distances.putIfAbsent(id, Float.MAX_VALUE);
        }
        
        return distances;
    }
    
    /**
     * May list the same id more than once, from wire neighbours and adjacent positions. Callers
     * skip repeats through a visited set or a distance check.
     */
    private List<String> getConnectedNeighbors(Circuit circuit, Component component) {
        List<String> neighbors = new ArrayList<>();
        
        if (component instanceof Component.Wire wire) {
            neighbors.addAll(wire.neighbors());
        }
        
        Component.Position pos = component.position();
        // Adds every component found in the cell one step away in each direction, regardless of
        // its type or facing.
        for (Component.Direction dir : Component.Direction.values()) {
            Component.Position neighborPos = new Component.Position(
                    pos.x() + dir.dx(), pos.y() + dir.dy(), pos.z() + dir.dz());
            List<Component> nearby = circuit.getComponentsAt(neighborPos);
            for (Component c : nearby) {
                neighbors.add(c.id());
            }
        }
        
        return neighbors;
    }
    
    private float getEdgeWeight(Circuit circuit, Component from, Component to) {
        if (to == null) return Float.MAX_VALUE;
        
        // Wires, torches and observers cost 1, comparators cost 2, and a repeater costs its delay
        // in ticks.
        return switch (to.type()) {
            case WIRE -> 1.0f;
            case REPEATER -> {
                Component.Repeater r = (Component.Repeater) to;
                yield r.delay().ticks();
            }
            case COMPARATOR -> 2.0f;
            case TORCH -> 1.0f;
            case OBSERVER -> 1.0f;
            default -> isDirectionalOutput(from, to) ? 1.0f : 1.0f;
        };
    }
    
    /**
     * True when the source sits in the cell directly behind a repeater or comparator, found by
     * stepping from its position opposite to its facing; any other type of target gives false.
     */
    private boolean isDirectionalOutput(Component from, Component to) {
        if (to instanceof Component.Repeater r) {
            if (from.position().equals(new Component.Position(
                    r.x() + r.facing().opposite().dx(),
                    r.y() + r.facing().opposite().dy(),
                    r.z() + r.facing().opposite().dz()))) {
                return true;
            }
        }
        if (to instanceof Component.Comparator c) {
            if (from.position().equals(new Component.Position(
                    c.x() + c.facing().opposite().dx(),
                    c.y() + c.facing().opposite().dy(),
                    c.z() + c.facing().opposite().dz()))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Wire analysis result
     */
    public record WireAnalysis(
            Map<String, Integer> finalState,
            Map<String, Integer> maxPower,
            Map<String, Float> fastestPath,
            Map<String, Integer> propagationTime
    ) {
        public int getMaxPowerAt(String componentId) {
            return maxPower.getOrDefault(componentId, 0);
        }
        
        public float getFastestPath(String componentId) {
            return fastestPath.getOrDefault(componentId, Float.MAX_VALUE);
        }
        
        public int getPropagationTime(String componentId) {
            return propagationTime.getOrDefault(componentId, -1);
        }
        
        /**
         * Highest peak first; ties keep no particular order.
         */
        public List<Map.Entry<String, Integer>> getSortedByMaxPower() {
            return maxPower.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .collect(Collectors.toList());
        }
        
        /**
         * Ascending by distance, leaving out components no powered source reached.
         */
        public List<Map.Entry<String, Float>> getSortedByFastestPath() {
            return fastestPath.entrySet().stream()
                    .filter(e -> e.getValue() < Float.MAX_VALUE)
                    .sorted(Map.Entry.comparingByValue())
                    .collect(Collectors.toList());
        }
    }
}
