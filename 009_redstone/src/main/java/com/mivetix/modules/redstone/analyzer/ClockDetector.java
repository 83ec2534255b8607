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
import java.util.Objects;
import java.util.Set;

/**
 * Detects clocks in redstone circuits.
 * Classifies clock type (simple, torch loop, comparator fader, observer loop,
 * hopper, repeater) and detects the output period.
 */
public class ClockDetector {

    /**
     * Shared with the caller. Each findClocks call runs buildCircuit on it and ticks it forward,
     * so afterwards its state belongs to the last circuit analysed.
     */
    private final TickSimulator simulator;

    public ClockDetector(TickSimulator simulator) {
        this.simulator = simulator;
    }

    /**
     * Find all clocks in the circuit.
     */
    public List<Clock> findClocks(Circuit circuit) {
        simulator.buildCircuit(circuit);
        // Returns the first tick at which the state had repeated five ticks in a row and that is
        // at least three times the tick of its first repeat, or 120 if that never happens. This
        // bounds the history collected below.
        int ticks = simulateForDetection(120);

        // Collect signal history for all components
        Map<String, List<Integer>> signalHistory = new HashMap<>();
        // Each list holds one component's value for every tick where it appears in the state map,
        // in tick order. The loop stops at the detection bound or the simulator's own tick count,
        // whichever is lower.
        for (long t = 0; t <= ticks && t <= simulator.getTickCount(); t++) {
            Map<String, Integer> state = simulator.getState(t);
            for (Map.Entry<String, Integer> entry : state.entrySet()) {
                signalHistory.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
            }
        }

        // Find oscillating components (likely parts of clocks)
        Set<String> oscillatingIds = new HashSet<>();
        for (Map.Entry<String, List<Integer>> entry : signalHistory.entrySet()) {
            if (isOscillating(entry.getValue())) {
                oscillatingIds.add(entry.getKey());
            }
        }

        // Group connected oscillating components
        List<Clock> clocks = new ArrayList<>();
        Set<String> assigned = new HashSet<>();

        // oscillatingIds is a HashSet, so the order of clocks in the result is not fixed.
        for (String id : oscillatingIds) {
            if (assigned.contains(id)) continue;
            Set<String> group = findConnectedOscillatingGroup(circuit, id, oscillatingIds);
            // A lone oscillating component is never reported as a clock and is left unassigned.
            if (group.size() >= 2) {
                // Marking the whole group stops a later member from producing the same clock
                // again.
                group.forEach(assigned::add);
                Clock.ClockType type = classifyClock(circuit, group, signalHistory);
                int period = detectPeriod(group, signalHistory);
                List<String> componentIds = new ArrayList<>(group);
                clocks.add(new Clock(type, period, componentIds));
            }
        }

        return clocks;
    }

    /**
     * Check if the circuit contains any clocks.
     */
    public boolean isClock(Circuit circuit) {
        return !findClocks(circuit).isEmpty();
    }

    /**
     * Get the period (in ticks) of a given clock.
     */
    public int getClockPeriod(Clock clock) {
        return clock.period();
    }

    /**
     * Run simulation to detect state periodicity.
     */
    private int simulateForDetection(int maxTicks) {
        Map<Integer, Map<String, Integer>> stateHistory = new HashMap<>();
        int consecutiveStable = 0;

        for (int t = 0; t < maxTicks; t++) {
            Map<String, Integer> state = simulator.getCurrentState();

            // A state counts as repeated when it equals any earlier tick's. Example: a two-tick
            // clock repeats from t=2 and reaches five hits in a row at t=6, which is returned.
            if (stateHistory.containsValue(state)) {
                consecutiveStable++;
                // Three times the tick of the first repeat leaves room for two to three cycles.
                if (consecutiveStable >= 5 && t >= 3 * (t - consecutiveStable + 1)) {
                    return t;
                }
            } else {
                consecutiveStable = 0;
            }
            stateHistory.put(t, state);
            simulator.tick();
        }

        return maxTicks;
    }

    /**
     * Check if a signal sequence is oscillating (alternates between states).
     */
    private boolean isOscillating(List<Integer> values) {
        // Three changes need at least four samples, e.g. 0,15,0,15.
        if (values.size() < 4) return false;
        int changes = 0;
        int prev = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            // prev is an int, so this compares numeric values, not Integer identity.
            if (values.get(i) != prev) {
                changes++;
                prev = values.get(i);
            }
        }
        // A signal counts as oscillating once it has changed at least three times
        return changes >= 3;
    }

    /**
     * Find a group of connected oscillating components via BFS.
     */
    private Set<String> findConnectedOscillatingGroup(Circuit circuit, String startId, Set<String> oscillatingIds) {
        // Only oscillating ids are followed. startId stays in the group even when the circuit has
        // no component for it.
        Set<String> group = new HashSet<>();
        List<String> queue = new ArrayList<>();
        queue.add(startId);
        group.add(startId);

        while (!queue.isEmpty()) {
            String current = queue.remove(0);
            var comp = circuit.get(current);
            if (comp == null) continue;

            // Get neighbors
            List<String> neighbors = getNeighbors(circuit, comp);
            for (String neighbor : neighbors) {
                // group.add returns false for ids already seen, so each id is queued at most once.
                if (oscillatingIds.contains(neighbor) && group.add(neighbor)) {
                    queue.add(neighbor);
                }
            }
        }

        return group;
    }

    /**
     * Wire ids come from the wire's own neighbour list, the rest from whatever sits one step away
     * along each Direction. The list may hold duplicates and non-oscillating ids; callers filter
     * them.
     */
    private List<String> getNeighbors(Circuit circuit, Component component) {
        List<String> neighbors = new ArrayList<>();
        if (component instanceof Component.Wire wire) {
            neighbors.addAll(wire.neighbors());
        }
        var pos = component.position();
        for (var dir : Component.Direction.values()) {
            var np = new Component.Position(
                    pos.x() + dir.dx(), pos.y() + dir.dy(), pos.z() + dir.dz());
            for (var c : circuit.getComponentsAt(np)) {
                neighbors.add(c.id());
            }
        }
        return neighbors;
    }

    /**
     * Classify the type of clock based on component composition.
     */
    private Clock.ClockType classifyClock(Circuit circuit, Set<String> groupIds,
                                          Map<String, List<Integer>> signalHistory) {
        // Collect component types in the group
        Set<Component.ComponentType> types = new HashSet<>();
        for (String id : groupIds) {
            var comp = circuit.get(id);
            if (comp != null) {
                types.add(comp.type());
            }
        }

        // Classify
        if (types.contains(Component.ComponentType.TORCH)) {
            return Clock.ClockType.TORCH_LOOP;
        }
        if (types.contains(Component.ComponentType.COMPARATOR)) {
            return Clock.ClockType.COMPARATOR_FADER;
        }
        if (types.contains(Component.ComponentType.OBSERVER)) {
            return Clock.ClockType.OBSERVER_LOOP;
        }
        if (types.contains(Component.ComponentType.HOPPER)) {
            return Clock.ClockType.HOPPER;
        }
        // A repeater group without wire falls through to SIMPLE.
        if (types.contains(Component.ComponentType.REPEATER) && types.contains(Component.ComponentType.WIRE)) {
            return Clock.ClockType.REPEATER;
        }
        return Clock.ClockType.SIMPLE;
    }

    /**
     * Detect the period (cycle length in ticks) of a clock by finding repeated patterns.
     */
    private int detectPeriod(Set<String> groupIds, Map<String, List<Integer>> signalHistory) {
        // Use the first component with enough history as reference
        for (String id : groupIds) {
            // Components are tried in set order. The first whose history repeats decides; later
            // ones are tried only if it fits no period.
            List<Integer> history = signalHistory.get(id);
            if (history == null || history.size() < 6) continue;

            // Find minimum repeating period
            for (int period = 2; period <= 20; period++) {
                // Periods run from 2 to 20 and the smallest that fits wins. Each needs at least
                // two full cycles of history.
                if (history.size() < period * 2) continue;
                boolean matches = true;
                // Only the first three cycles are compared. Example: 0,15,0,15,0,15 matches at
                // period 2 by checking indices 2 to 5.
                for (int i = period; i < Math.min(history.size(), period * 3); i++) {
                    if (!Objects.equals(history.get(i), history.get(i - period))) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return period;
                }
            }
        }
        // Default to a reasonable period
        return 4;
    }

    /**
     * Represents a detected clock in the circuit.
     */
    public record Clock(ClockType type, int period, List<String> componentIds) {
        public enum ClockType {
            SIMPLE,            // Basic oscillator
            TORCH_LOOP,        // Torch-based loop
            COMPARATOR_FADER,  // Comparator-based signal fader
            OBSERVER_LOOP,     // Observer loop
            HOPPER,            // Hopper clock
            REPEATER           // Repeater loop
        }

        /**
         * Read-only view for callers; the record's componentIds() accessor still returns the list
         * itself.
         */
        public List<String> components() {
            return Collections.unmodifiableList(componentIds);
        }
    }
}
