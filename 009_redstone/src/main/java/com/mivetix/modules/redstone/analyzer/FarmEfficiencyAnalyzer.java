package com.mivetix.modules.redstone.analyzer;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.simulator.TickSimulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Analyzes automated farm efficiency in redstone circuits.
 * Evaluates crop farms, mob farms, item farms, XP farms, tree farms, and plant farms,
 * calculating efficiency scores and suggesting improvements.
 */
public final class FarmEfficiencyAnalyzer {

    /**
     * Farm type classification.
     */
    public enum FarmType {
        PLANT_FARM,
        CROP_FARM,
        MOB_FARM,
        ITEM_FARM,
        XP_FARM,
        TREE_FARM,
        UNKNOWN
    }

    /**
     * Result of farm analysis.
     */
    public record FarmReport(
            FarmType type,
            int efficiency,           // 0-100 score
            double outputRate,        // items per hour (estimated)
            List<String> bottlenecks,
            List<String> improvementSuggestions
    ) {
        /** One-line summary of the farm analysis. */
        public String toSummary() {
            // String.format uses the default locale, so the decimal separator in the output rate
            // can vary.
            return String.format("Farm Type: %s | Efficiency: %d/100 | Output: %.1f items/hour | Bottlenecks: %d | Improvements: %d",
                    type, efficiency, outputRate, bottlenecks.size(), improvementSuggestions.size());
        }
    }

    /**
     * Estimate the output rate of a farm circuit in items per hour.
     * Based on simulated activations of dispensers, droppers and pistons.
     */
    public double calculateOutputRate(Circuit circuit) {
        int dispensers = circuit.getDispensers().size();
        int droppers = circuit.getDroppers().size();
        int hoppers = circuit.getHoppers().size();
        int pistons = circuit.getPistons().size();

        // No output components means no output
        if (dispensers + droppers + hoppers + pistons == 0) return 0.0;

        // Simulate to find how often items are produced
        TickSimulator sim = new TickSimulator();
        // A fresh simulator on every call, so no simulator held elsewhere is advanced. Hoppers
        // count toward the guard above but are never counted as activations, so a circuit with
        // only hoppers still simulates and returns 0.0.
        sim.buildCircuit(circuit);
        // 200 ticks is ten seconds of game time at 20 ticks per second.
        int simTicks = 200;
        for (int t = 0; t < simTicks; t++) {
            sim.tick();
        }

        // Count dispenser/dropper/piston activations as proxy for items
        int activationCount = 0;
        // Starts at 1 because each tick is compared with the one before. Only rising edges count:
        // power going from exactly 0 to above 0. A component missing from either state is skipped
        // for that tick.
        for (int t = 1; t < simTicks; t++) {
            var prev = sim.getState(t - 1);
            var curr = sim.getState(t);
            for (Component.Dispenser d : circuit.getDispensers()) {
                Integer prevP = prev.get(d.id());
                Integer currP = curr.get(d.id());
                if (prevP != null && currP != null && prevP == 0 && currP > 0) {
                    activationCount++;
                }
            }
            for (Component.Dropper d : circuit.getDroppers()) {
                Integer prevP = prev.get(d.id());
                Integer currP = curr.get(d.id());
                if (prevP != null && currP != null && prevP == 0 && currP > 0) {
                    activationCount++;
                }
            }
            for (Component.Piston p : circuit.getPistons()) {
                Integer prevP = prev.get(p.id());
                Integer currP = curr.get(p.id());
                if (prevP != null && currP != null && prevP == 0 && currP > 0) {
                    activationCount++;
                }
            }
        }

        // Rate: activations per tick * 20 ticks/sec * 3600 sec/hour
        double activationsPerSecond = (double) activationCount / simTicks * 20;
        // Multiply by estimated items per activation
        double itemsPerActivation = 1.0;
        // The doubling applies to every counted activation, droppers and pistons included,
        // whenever the circuit has any dispenser.
        if (!circuit.getDispensers().isEmpty()) itemsPerActivation = 2.0;

        // Rounds to two decimals. Example: 10 activations in 200 ticks is 1 per second, so 3600
        // items per hour, or 7200.0 with a dispenser present.
        return Math.round(activationsPerSecond * itemsPerActivation * 3600 * 100.0) / 100.0;
    }

    /**
     * Find bottlenecks in the farm circuit.
     */
    public List<String> getBottlenecks(Circuit circuit) {
        // Each check runs independently, and messages appear in the order of the checks.
        List<String> bottlenecks = new ArrayList<>();

        // Check hopper count
        List<Component.Hopper> hoppers = circuit.getHoppers();
        List<Component.Repeater> repeaters = circuit.getRepeaters();

        if (hoppers.size() == 1) {
            bottlenecks.add("Single hopper may limit item transfer throughput.");
        }
        if (hoppers.isEmpty() && !circuit.getComparators().isEmpty()) {
            bottlenecks.add("Comparators without hoppers have limited signal strength resolution.");
        }

        // Check for missing observer
        boolean hasObserver = !circuit.getObservers().isEmpty();
        if (!hasObserver && circuit.getPistons().size() >= 2) {
            bottlenecks.add("Missing observer for crop growth detection. Consider adding an observer for automated timing.");
        }

        // Check for repeater delay bottlenecks
        if (!repeaters.isEmpty() && repeaters.stream().allMatch(r -> r.delay().ticks() <= 2)) {
            // allMatch is true on an empty stream, which is why the repeater list must be
            // non-empty first.
            bottlenecks.add("Short repeater delays may cause items to miss collection timing.");
        }

        // Check for weak wire signals
        if (circuit.getWires().stream().anyMatch(w -> w.powerLevel() < 3 && w.powerLevel() > 0)) {
            // Only power levels 1 and 2 are flagged; unpowered wire at 0 is not.
            bottlenecks.add("Weak wire signal strength. Place repeaters to maintain full signal.");
        }

        // Check if the farm layout has adequate infrastructure
        List<Component.Piston> pistons = circuit.getPistons();
        if (pistons.isEmpty() && !circuit.getDispensers().isEmpty()) {
            bottlenecks.add("Dispensers without pistons cannot automate block breaking/placing.");
        }

        // Callers get a read-only list.
        return Collections.unmodifiableList(bottlenecks);
    }

    /**
     * Suggest improvements to the farm circuit.
     */
    public List<String> suggestFarmImprovements(Circuit circuit) {
        List<String> improvements = new ArrayList<>();

        // Check for missing observer
        if (circuit.getObservers().isEmpty() && circuit.getPistons().size() >= 1) {
            improvements.add("Add an observer to detect crop growth for fully automated harvesting.");
        }

        // Check for hopper chain
        if (circuit.getHoppers().size() < 2 && circuit.getDispensers().size() >= 1) {
            improvements.add("Add hoppers to collect and route harvested items to storage.");
        }

        // Check repeater patterns
        List<Component.Repeater> repeaters = circuit.getRepeaters();
        if (repeaters.size() == 1 && circuit.getComparators().size() >= 1) {
            improvements.add("Increase repeater delay for more reliable item filter timing.");
        }

        // Check for comparator usage without hopper
        if (!circuit.getComparators().isEmpty() && circuit.getHoppers().isEmpty()) {
            improvements.add("Comparators work best with hoppers for item quantity detection.");
        }

        // Check piston count
        List<Component.Piston> pistons = circuit.getPistons();
        if (pistons.size() == 1) {
            improvements.add("Consider adding a second piston for retraction to create push-pull mechanisms.");
        }

        // Check for redstone block use for consistent power
        boolean hasRedstoneBlock = !circuit.getRedstoneBlocks().isEmpty();
        if (!hasRedstoneBlock && circuit.getWires().size() > 20) {
            improvements.add("Use redstone blocks for consistent high-power signals in longer wire runs.");
        }

        // Check for dispenser with hopper feeding
        if (circuit.getDispensers().size() >= 2 && circuit.getHoppers().size() < 1) {
            improvements.add("Add a hopper chain to feed items into dispensers automatically.");
        }

        return Collections.unmodifiableList(improvements);
    }

    /**
     * Full analysis of a farm circuit. Detects farm type, calculates efficiency score,
     * estimated output rate, bottlenecks, and improvement suggestions.
     */
    public FarmReport analyzeFarm(Circuit circuit) {
        // Each step reads the circuit on its own; only calculateOutputRate simulates, using a
        // simulator it creates.
        FarmType type = detectFarmType(circuit);
        double outputRate = calculateOutputRate(circuit);
        int efficiency = calculateEfficiency(circuit, type);
        List<String> bottlenecks = getBottlenecks(circuit);
        List<String> improvements = suggestFarmImprovements(circuit);

        return new FarmReport(type, efficiency, outputRate, bottlenecks, improvements);
    }

    /**
     * Detect the type of farm based on component composition.
     */
    private FarmType detectFarmType(Circuit circuit) {
        // Rules are tried top to bottom and the first match wins, so their order settles overlaps.
        // Example: four pistons with an observer is a plant farm, never a tree farm.
        int pistons = circuit.getPistons().size();
        int dispensers = circuit.getDispensers().size();
        int droppers = circuit.getDroppers().size();
        int hoppers = circuit.getHoppers().size();
        int observers = circuit.getObservers().size();
        int comparators = circuit.getComparators().size();

        // Crop farm: pistons + observers + dispensers
        if (pistons >= 2 && observers >= 1 && dispensers >= 1) {
            return FarmType.CROP_FARM;
        }

        // Plant farm: pistons + observers, no dispensers
        if (pistons >= 2 && observers >= 1) {
            // Only reached with no dispensers, since the rule above takes every such case that has
            // one.
            return FarmType.PLANT_FARM;
        }

        // Mob farm: dispensers + comparators/observers
        if (dispensers >= 2 && observers >= 1) {
            return FarmType.MOB_FARM;
        }
        if (dispensers >= 1 && comparators >= 1 && hoppers >= 1) {
            return FarmType.MOB_FARM;
        }

        // Item farm: hoppers + comparators
        if (hoppers >= 2 && comparators >= 1) {
            return FarmType.ITEM_FARM;
        }

        // XP farm: dispensers + droppers
        if (dispensers >= 1 && droppers >= 1) {
            return FarmType.XP_FARM;
        }

        // Tree farm: many pistons
        if (pistons >= 4) {
            return FarmType.TREE_FARM;
        }

        // Generic checks
        if (pistons >= 1 && hoppers >= 1) return FarmType.CROP_FARM;
        if (hoppers >= 1 && comparators >= 1) return FarmType.ITEM_FARM;

        return FarmType.UNKNOWN;
    }

    /**
     * Calculate an efficiency score (0-100) for the farm.
     * Based on component composition, power sources and repeaters.
     */
    private int calculateEfficiency(Circuit circuit, FarmType type) {
        // Before clamping the score lies between 20 and 115. The -5 and -20 penalties cannot both
        // apply, so only the upper clamp can take effect.
        int score = 50; // Base score

        // +15 if observer present
        if (circuit.getObservers().size() >= 1) score += 15;

        // +10 for two or more hoppers (item transport)
        if (circuit.getHoppers().size() >= 2) score += 10;

        // +10 if comparators present (signal comparison)
        if (circuit.getComparators().size() >= 1) score += 10;

        // +10 if dispensers present
        if (circuit.getDispensers().size() >= 1) score += 10;

        // +10 for two or more pistons
        if (circuit.getPistons().size() >= 2) score += 10;

        // -5 for excessive wire runs
        if (circuit.getWires().size() > 30) score -= 5;

        // -20 if there are neither wires nor pistons
        if (circuit.getWires().size() == 0 && circuit.getPistons().size() == 0) score -= 20;

        // -10 for incomplete circuits (check for power source)
        boolean hasPowerSource = false;
        // Only levers, redstone blocks, buttons and pressure plates count as power sources; a
        // circuit powered any other way still loses 10.
        for (var comp : circuit.getComponents().values()) {
            if (comp instanceof Component.Lever || comp instanceof Component.RedstoneBlock
                    || comp instanceof Component.Button || comp instanceof Component.PressurePlate) {
                hasPowerSource = true;
                break;
            }
        }
        if (!hasPowerSource) score -= 10;

        // Bonus for repeaters
        List<Component.Repeater> repeaters = circuit.getRepeaters();
        // The two repeater bonuses stack: three or more repeaters add 10.
        if (repeaters.size() >= 1) score += 5;
        if (repeaters.size() >= 3) score += 5;

        return Math.clamp(score, 0, 100);
    }
}
