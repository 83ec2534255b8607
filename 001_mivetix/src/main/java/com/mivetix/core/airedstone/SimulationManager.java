/*
 * Produces a tick-by-tick timeline for a circuit without modelling its components, and keeps the
 * latest run for each circuit id. Each tick records an alternating flag and whether the output is
 * powered, based on the circuit's tick delay. simulate returns the whole timeline and also stores
 * it for getState.
 */
package com.mivetix.core.airedstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulationManager {

    private static final Logger log = LoggerFactory.getLogger(SimulationManager.class);

    public record SimulationState(String circuitId, int ticksPlayed,
                                   SimulationResult result) {}
    public record TickSnapshot(int tick, Map<String, Boolean> state) {}
    public record SimulationResult(String circuitId, int totalTicks,
                                    List<TickSnapshot> timeline) {}

    private final Map<String, SimulationState> simulations = new ConcurrentHashMap<>();

    /**
     * Zero or negative ticks give an empty timeline, while totalTicks still holds the value passed
     * in.
     */
    public SimulationResult simulate(CircuitManager.Circuit circuit, int ticks) {
        List<TickSnapshot> timeline = new ArrayList<>();
        for (int t = 0; t < ticks; t++) {
            // The two keys can never clash, because "tick_" + t never equals "powered". The output
            // is powered once the signal has passed the circuit's tick delay; a circuit without
            // components has no output.
            Map<String, Boolean> state = Map.of(
                    "tick_" + t, t % 2 == 0,
                    "powered", !circuit.components().isEmpty() && t >= circuit.tickDelay()
            );
            // For example, a circuit with components and a tick delay of 3, run for 5 ticks, is
            // not powered for ticks 0 to 2 and is powered for ticks 3 and 4.
            timeline.add(new TickSnapshot(t, state));
        }
        SimulationResult result = new SimulationResult(circuit.id(), ticks, timeline);
        // A later simulation of the same circuit replaces this state.
        simulations.put(circuit.id(), new SimulationState(circuit.id(), ticks, result));
        log.info("Simulated circuit {} for {} ticks", circuit.id(), ticks);
        return result;
    }

    public SimulationState getState(String circuitId) {
        // Returns null for a circuit that was never simulated.
        return simulations.get(circuitId);
    }
}
