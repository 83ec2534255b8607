/*
 * Builds text suggestions for a circuit from fixed thresholds on component count, tick delay and
 * footprint, plus one suggestion that is always added.
 */
package com.mivetix.core.airedstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class Optimizer {

    private static final Logger log = LoggerFactory.getLogger(Optimizer.class);

    public record OptimizationResult(String circuitId, List<String> suggestions,
                                      int suggestionCount) {}

    public OptimizationResult optimize(CircuitManager.Circuit circuit) {
        List<String> suggestions = new ArrayList<>();

        // The comparisons are strict: 10 components or a delay of 20 add nothing, while 11 or 21
        // do.
        if (circuit.components().size() > 10) {
            suggestions.add("Reduce component count: consider merging redundant gates");
        }
        if (circuit.tickDelay() > 20) {
            suggestions.add("High tick delay (" + circuit.tickDelay()
                    + "): use repeaters strategically");
        }
        // Both sides must exceed 10, so a circuit 20 wide and 4 high is not flagged.
        if (circuit.width() > 10 && circuit.height() > 10) {
            suggestions.add("Large footprint: consider a compact layout design");
        }
        suggestions.add("Alternative: use observer-based design for faster response");

        // The count always equals the list size and is at least 1. For example, 12 components,
        // delay 5 and a 20 by 4 footprint give 2 suggestions.
        OptimizationResult result = new OptimizationResult(
                circuit.id(), suggestions, suggestions.size());
        log.info("Optimization complete for circuit {}: {} suggestions",
                circuit.id(), suggestions.size());
        return result;
    }
}
