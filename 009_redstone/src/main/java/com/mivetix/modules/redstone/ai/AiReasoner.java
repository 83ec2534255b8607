/*
 * Turns a redstone circuit into readable text: a guessed circuit type with summaries of its
 * components, signal source and outputs, per-component descriptions, repair advice for bug
 * reports, improvement tips and keyword-driven answers to questions. Classification runs fixed
 * count heuristics first and tries the pattern table only when none fire. The explain and
 * answerQuestion methods both build on that classification. The only instance state is the pattern
 * table, which is filled in the constructor and not changed afterwards.
 */
package com.mivetix.modules.redstone.ai;

import com.mivetix.modules.redstone.bug.BugDetector;
import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI reasoner that explains circuits, answers questions about them, and suggests repairs and improvements.
 * Uses template-based reasoning and pattern matching for redstone circuits.
 */
public final class AiReasoner {

    /**
     * Consulted only after every heuristic in detectCircuitType has failed. Keys are Pattern
     * records, so they compare by their maps. As a HashMap it has no defined iteration order, so
     * when several patterns match, the type returned is whichever entry the map yields first.
     */
    private final Map<Pattern, CircuitType> knowledgeBase = new HashMap<>();

    public AiReasoner() {
        // This is the only place the table is filled, so it is complete before any public method
        // can run.
        initializeKnowledgeBase();
    }

    /**
     * Explain what a circuit does in plain English.
     */
    public String explain(Circuit circuit) {
        // A null or empty circuit returns before any getter is called, so the rest of the method
        // can assume a non-null circuit.
        if (circuit == null || circuit.isEmpty()) {
            return "This circuit is empty and contains no components.";
        }

        CircuitType type = detectCircuitType(circuit);
        // UNKNOWN, and any constant without its own case, gets the generic label through default.
        String typeLabel = switch (type) {
            case NOT_GATE -> "a basic NOT gate (inverter)";
            case AND_GATE -> "an AND gate";
            case OR_GATE -> "an OR gate";
            case XOR_GATE -> "an XOR gate";
            case FLIP_FLOP -> "a flip-flop circuit";
            case T_FLIP_FLOP -> "a T flip-flop";
            case PULSE_EXTENDER -> "a pulse extender";
            case CLOCK -> "a clock generator";
            case MONOSTABLE -> "a monostable circuit";
            case ITEM_SORTER -> "an item sorter";
            case DOOR_CONTROLLER -> "an automatic door controller";
            case ELEVATOR -> "an elevator controller";
            case FARM -> "a farm automation circuit";
            default -> "a general redstone circuit";
        };

        // The four phrases are built independently and placed into one sentence. For 2 wires and 1
        // torch with no lever, button or block, the middle parts read "2 redstone wires, 1
        // redstone torch" and "through 2 wire segments".
        ComponentGroups groups = groupComponents(circuit);
        String componentList = describeComponents(groups);
        String signalPath = describeSignalPath(circuit);
        String output = describeOutputs(circuit);

        return String.format(
                "This circuit appears to be %s. It uses %s. The signal path is %s. Output is %s.",
                typeLabel, componentList, signalPath, output);
    }

    /**
     * Explain a specific component's function.
     */
    public String explainComponent(Component component) {
        // The pattern switch takes the first matching record type and formats that type's own
        // state. A null component throws NullPointerException because there is no case null. Types
        // without a case fall to default, which uses only the accessors every component shares.
        return switch (component) {
            case Component.Wire w ->
                String.format("Redstone wire at (%d,%d,%d) carrying power level %d with %d neighbors.",
                        w.x(), w.y(), w.z(), w.powerLevel(), w.neighbors().size());
            // The delay is reported as its tick count, and the locked suffix appears only when the
            // repeater is locked.
            case Component.Repeater r ->
                String.format("Redstone repeater at (%d,%d,%d) facing %s with %d tick delay, output power %d%s.",
                        r.x(), r.y(), r.z(), r.facing(), r.delay().ticks(), r.powerLevel(),
                        r.locked() ? " (locked)" : "");
            case Component.Comparator c ->
                String.format("Redstone comparator at (%d,%d,%d) facing %s in %s mode with power %d.",
                        c.x(), c.y(), c.z(), c.facing(), c.mode(), c.powerLevel());
            case Component.Torch t ->
                String.format("Redstone torch at (%d,%d,%d) currently %s with output power %d.",
                        t.x(), t.y(), t.z(), t.powered() ? "lit" : "unlit", t.powerLevel());
            case Component.RedstoneBlock rb ->
                String.format("Redstone block at (%d,%d,%d) providing constant power %d.",
                        rb.x(), rb.y(), rb.z(), rb.powerLevel());
            case Component.Piston p ->
                String.format("Piston at (%d,%d,%d) facing %s, %s, currently %s.",
                        p.x(), p.y(), p.z(), p.facing(),
                        p.sticky() ? "sticky" : "normal",
                        p.extended() ? "extended" : "retracted");
            case Component.Observer o ->
                String.format("Observer at (%d,%d,%d) facing %s, %s.",
                        o.x(), o.y(), o.z(), o.facing(),
                        o.pulsing() ? "pulsing" : "idle");
            case Component.Hopper h ->
                String.format("Hopper at (%d,%d,%d) facing %s, %s.",
                        h.x(), h.y(), h.z(), h.facing(),
                        h.enabled() ? "enabled" : "disabled");
            case Component.Lever l ->
                String.format("Lever at (%d,%d,%d) is %s.",
                        l.x(), l.y(), l.z(), l.active() ? "active" : "inactive");
            case Component.Button b ->
                String.format("Button at (%d,%d,%d) is %s.",
                        b.x(), b.y(), b.z(), b.pressed() ? "pressed" : "released");
            case Component.PressurePlate pp ->
                String.format("Pressure plate at (%d,%d,%d) is %s.",
                        pp.x(), pp.y(), pp.z(), pp.pressed() ? "pressed" : "released");
            default ->
                String.format("%s at (%d,%d,%d) with power %d.",
                        component.type(), component.x(), component.y(), component.z(),
                        component.powerLevel());
        };
    }

    /**
     * Suggest repairs for detected bugs.
     */
    public List<RepairSuggestion> suggestRepairs(Circuit circuit, List<BugDetector.BugReport> bugs) {
        // Builds one suggestion per bug, in input order, so an empty bug list gives an empty
        // result. Each suggestion copies the bug's id and description, adds the canned fix text,
        // and stores severity as the enum constant's name.
        List<RepairSuggestion> suggestions = new ArrayList<>();

        for (BugDetector.BugReport bug : bugs) {
            String fix = generateFix(bug);
            boolean automated = canAutomateFix(bug);
            suggestions.add(new RepairSuggestion(
                    bug.componentId(), bug.description(), fix,
                    bug.severity().name(), automated));
        }

        // The returned list is read-only, so callers that need to add entries must copy it.
        return Collections.unmodifiableList(suggestions);
    }

    /**
     * Generate improvement suggestions.
     */
    public List<String> suggestImprovements(Circuit circuit) {
        // Each of the six checks below adds at most one line, in a fixed order, so the result
        // holds zero to six entries.
        List<String> improvements = new ArrayList<>();

        int wireCount = circuit.getWires().size();
        int repeaterCount = circuit.getRepeaters().size();
        int torchCount = circuit.getTorches().size();

        // Check for inefficiencies
        if (wireCount > 50) {
            // The limits are strict: 50 wires passes silently and 51 triggers this note. The same
            // holds for the 20-repeater and 10-torch limits below.
            improvements.add("Consider reducing wire count from " + wireCount +
                    " to minimize signal propagation overhead.");
        }

        if (repeaterCount > 20) {
            improvements.add("High repeater count (" + repeaterCount +
                    ") may indicate overly complex timing logic.");
        }

        if (torchCount > 10) {
            improvements.add("Multiple torches (" + torchCount +
                    ") increase tick overhead and burnout risk.");
        }

        // Check for common anti-patterns
        boolean hasComparator = !circuit.getComparators().isEmpty();
        boolean hasPiston = !circuit.getPistons().isEmpty();
        // Fires only when there is at least one piston, at least one comparator and six or more
        // torches.
        if (hasPiston && hasComparator && torchCount > 5) {
            improvements.add("Piston-comparator-torch combinations may be replaceable with simpler observer-based logic.");
        }

        // Check timing imbalance
        List<Component.Repeater> repeaters = circuit.getRepeaters();
        // Skipped for fewer than two repeaters, so a single 1-tick repeater never triggers the
        // note. With 3 repeaters all at 1 tick, delay1 holds 3 entries and the sizes match.
        if (repeaters.size() >= 2) {
            List<Component.Repeater> delay1 = repeaters.stream()
                    .filter(r -> r.delay().ticks() == 1).toList();
            if (delay1.size() == repeaters.size()) {
                improvements.add("All repeaters are at minimum delay. Consider adjusting timing for synchronized signal arrival.");
            }
        }

        // Check power distribution
        if (circuit.getWires().stream().anyMatch(w -> w.powerLevel() < 4 && w.powerLevel() > 0)) {
            // Power 0 counts as unpowered and is ignored, so only levels 1 to 3 trip this. One
            // such wire is enough.
            improvements.add("Weak signal detected. Insert repeaters where wire power drops below 4.");
        }

        return Collections.unmodifiableList(improvements);
    }

    /**
     * Answer a natural language question about the circuit.
     */
    public String answerQuestion(Circuit circuit, String question) {
        // Lower-casing makes every keyword test case-insensitive. A null question throws here.
        String lowerQ = question.toLowerCase();

        // Branches are tried in order and the first keyword found wins. For example, "how many
        // power sources" is answered by the count branch, never the power branch.
        if (lowerQ.contains("what type") || lowerQ.contains("kind of circuit")) {
            return "This is " + explain(circuit);
        }

        if (lowerQ.contains("how many")) {
            int total = circuit.size();
            int wires = circuit.getWires().size();
            int repeaters = circuit.getRepeaters().size();
            int torches = circuit.getTorches().size();
            // The "other" count is derived: 20 total with 12 wires, 3 repeaters and 2 torches
            // reports 3 other components.
            return String.format("The circuit has %d total components: %d wires, %d repeaters, %d torches, and %d other components.",
                    total, wires, repeaters, torches, total - wires - repeaters - torches);
        }

        if (lowerQ.contains("power")) {
            // A circuit with no wires reports 0 through orElse.
            int maxPower = circuit.getWires().stream()
                    .mapToInt(Component.Wire::powerLevel)
                    .max().orElse(0);
            return String.format("The maximum wire power level is %d (out of 15). Power decreases by 1 per block of wire.",
                    maxPower);
        }

        if (lowerQ.contains("delay") || lowerQ.contains("timing")) {
            // Sums the delay ticks of every repeater, whether or not they lie on one path. With no
            // repeaters the sum is 0.
            int totalDelay = circuit.getRepeaters().stream()
                    .mapToInt(r -> r.delay().ticks())
                    .sum();
            return String.format("Total repeater delay is %d ticks. Each tick is 0.1 seconds.",
                    totalDelay);
        }

        if (lowerQ.contains("improve") || lowerQ.contains("better")) {
            // Reuses suggestImprovements, so the answer lists exactly those checks' lines joined
            // with semicolons.
            List<String> improvements = suggestImprovements(circuit);
            if (improvements.isEmpty()) {
                return "No obvious improvements found. The circuit appears well-designed.";
            }
            return "Suggestions: " + String.join("; ", improvements);
        }

        // Fallback for questions that match no keyword: the component total followed by the full
        // explanation.
        return "The circuit contains " + circuit.size() + " components spanning various types. " +
                explain(circuit);
    }

    // --- Private helpers ---

    private String generateFix(BugDetector.BugReport bug) {
        // The switch expression over the bug type has no default, so it must name every constant
        // to compile. Adding a bug type therefore means adding its fix text here, while
        // canAutomateFix falls back to false on its own.
        return switch (bug.type()) {
            case MISSING_CONNECTION -> "Insert a redstone wire or repeater to connect the components.";
            case TIMING_ERROR -> "Adjust repeater delays to synchronize signal arrival times.";
            case FEEDBACK_LOOP -> "Break the loop by removing one redundant wire or adding a diode (repeater).";
            case UNLOADED_CHUNK -> "Move components into loaded chunk boundaries or add chunk loaders.";
            case INVALID_ORIENTATION -> "Rotate the component to face the correct direction.";
            case WEAK_POWER -> "Insert a repeater every 14 blocks of wire to maintain signal strength.";
            case BURNOUT_RISK -> "Reduce torch toggle frequency or add delay to prevent rapid cycling.";
            case OVERLOAD -> "Split the circuit into segments powered by separate sources.";
            case STUCK_SIGNAL -> "Add a reset mechanism or power-cycle the source to clear the stuck signal.";
            case INCOMPATIBLE_VERSION -> "Update component behavior to match current Minecraft version mechanics.";
        };
    }

    private boolean canAutomateFix(BugDetector.BugReport bug) {
        return switch (bug.type()) {
            // Only these three bug types are marked automatable; every other type yields false.
            case MISSING_CONNECTION, INVALID_ORIENTATION, WEAK_POWER -> true;
            default -> false;
        };
    }

    private CircuitType detectCircuitType(Circuit circuit) {
        // Each getter is read once up front, and the classification below uses only these seven
        // counts.
        int wires = circuit.getWires().size();
        int repeaters = circuit.getRepeaters().size();
        int comparators = circuit.getComparators().size();
        int torches = circuit.getTorches().size();
        int pistons = circuit.getPistons().size();
        int levers = circuit.getLevers().size();
        int hoppers = circuit.getHoppers().size();
        // Heuristic detection based on component signatures
        if (torches == 1 && wires >= 1 && repeaters == 0 && comparators == 0) {
            // Levers, pistons and hoppers are not consulted in this first test, so 1 torch, 2
            // wires and 3 levers still yields NOT_GATE.
            return CircuitType.NOT_GATE;
        }
        if (torches == 2 && wires >= 2 && repeaters == 0 && comparators == 0) {
            return CircuitType.AND_GATE;
        }
        if (wires >= 3 && torches == 0 && repeaters == 0 && comparators == 0 && levers >= 2) {
            return CircuitType.OR_GATE;
        }
        // Tests run top to bottom and the first match wins, so overlaps are settled by position.
        // For example, 2 comparators, 1 torch and 1 repeater satisfy both this test and the
        // pulse-extender test, and come out as XOR_GATE.
        if (comparators >= 2 && torches >= 1 && repeaters >= 1) {
            return CircuitType.XOR_GATE;
        }
        if (pistons >= 2 && comparators >= 1) {
            return CircuitType.T_FLIP_FLOP;
        }
        if (comparators == 2 && repeaters >= 1) {
            return CircuitType.PULSE_EXTENDER;
        }
        if (repeaters >= 2 && wires >= 4 && torches >= 1 && levers == 0) {
            return CircuitType.CLOCK;
        }
        if (repeaters == 1 && comparators == 1) {
            return CircuitType.MONOSTABLE;
        }
        if (hoppers >= 1 && comparators >= 1 && repeaters >= 1) {
            return CircuitType.ITEM_SORTER;
        }
        // Only reached after the T flip-flop test has failed, so a circuit with two or more
        // pistons and a comparator never gets here.
        if (pistons >= 1 && (wires >= 5 || torches >= 2)) {
            return CircuitType.FLIP_FLOP;
        }
        if (pistons > 0 && hoppers > 0 && comparators > 0) {
            // With 1 piston, 1 hopper, 1 comparator and no wires, torches or repeaters, every
            // earlier test fails and this returns FARM.
            return CircuitType.FARM;
        }

        // Check against knowledge base
        for (Map.Entry<Pattern, CircuitType> entry : knowledgeBase.entrySet()) {
            // Returns the type of the first pattern, in map iteration order, whose counts match.
            if (entry.getKey().matches(circuit)) {
                return entry.getValue();
            }
        }

        // UNKNOWN is shown by explain as the generic circuit label.
        return CircuitType.UNKNOWN;
    }

    private ComponentGroups groupComponents(Circuit circuit) {
        // The inputs count combines levers and buttons; redstone blocks are not counted in any
        // group.
        return new ComponentGroups(
                circuit.getWires().size(),
                circuit.getRepeaters().size(),
                circuit.getComparators().size(),
                circuit.getTorches().size(),
                circuit.getPistons().size(),
                circuit.getLevers().size() + circuit.getButtons().size()
        );
    }

    private String describeComponents(ComponentGroups g) {
        List<String> parts = new ArrayList<>();
        if (g.wires > 0) parts.add(g.wires + " redstone wire" + (g.wires > 1 ? "s" : ""));
        if (g.repeaters > 0) parts.add(g.repeaters + " repeater" + (g.repeaters > 1 ? "s" : ""));
        if (g.comparators > 0) parts.add(g.comparators + " comparator" + (g.comparators > 1 ? "s" : ""));
        // Torches take "es" for the plural, so 2 torches read "2 redstone torches".
        if (g.torches > 0) parts.add(g.torches + " redstone torch" + (g.torches > 1 ? "es" : ""));
        if (g.pistons > 0) parts.add(g.pistons + " piston" + (g.pistons > 1 ? "s" : ""));
        if (g.inputs > 0) parts.add(g.inputs + " input" + (g.inputs > 1 ? "s" : ""));
        // Reached when every grouped count is zero, for example a circuit made only of hoppers and
        // lamps.
        if (parts.isEmpty()) return "no identifiable components";
        return String.join(", ", parts);
    }

    private String describeSignalPath(Circuit circuit) {
        // Find power sources (levers, buttons, redstone blocks)
        List<Component.Lever> levers = circuit.getLevers();
        List<Component.Button> buttons = circuit.getButtons();
        List<Component.RedstoneBlock> blocks = circuit.getRedstoneBlocks();

        // Source priority is lever, then button, then redstone block, and only the first element
        // of the chosen list is named. Two levers and a button therefore name the first lever
        // only.
        if (!levers.isEmpty()) {
            Component.Lever l = levers.get(0);
            return "from lever at (" + l.x() + "," + l.y() + "," + l.z() + ")";
        }
        if (!buttons.isEmpty()) {
            Component.Button b = buttons.get(0);
            return "from button at (" + b.x() + "," + b.y() + "," + b.z() + ")";
        }
        if (!blocks.isEmpty()) {
            Component.RedstoneBlock rb = blocks.get(0);
            return "from redstone block at (" + rb.x() + "," + rb.y() + "," + rb.z() + ")";
        }

        // With no source found, this falls back to the wire count: 1 gives "through 1 wire
        // segment" and 0 gives "through 0 wire segments".
        return "through " + circuit.getWires().size() + " wire segment" +
                (circuit.getWires().size() != 1 ? "s" : "");
    }

    private String describeOutputs(Circuit circuit) {
        List<Component.RedstoneLamp> lamps = circuit.getRedstoneLamps();
        List<Component.Piston> pistons = circuit.getPistons();
        List<Component.Door> doors = circuit.getDoors();

        // Output priority is lamp, then piston, then door, and only the first element's state is
        // reported. A lamp counts as lit when its power is above 0.
        if (!lamps.isEmpty()) {
            return lamps.get(0).powerLevel() > 0 ? "lamp is lit" : "lamp is off";
        }
        if (!pistons.isEmpty()) {
            Component.Piston p = pistons.get(0);
            return p.extended() ? "piston is extended" : "piston is retracted";
        }
        if (!doors.isEmpty()) {
            // The door reads as open whenever its power level is above 0.
            return "door is " + (doors.get(0).powerLevel() > 0 ? "open" : "closed");
        }

        // The fallback reports the circuit's total size, not a count of output components.
        return "signal terminates at " + circuit.size() + " components";
    }

    /**
     * Builds nine patterns. Each one lists counts for a few type names, and any type it does not
     * list is left unconstrained.
     */
    private void initializeKnowledgeBase() {
        // Pre-defined circuit patterns for recognition
        knowledgeBase.put(new Pattern(Map.of("torch", 1, "wire", 1), Map.of()),
                CircuitType.NOT_GATE);
        knowledgeBase.put(new Pattern(Map.of("torch", 2, "wire", 3), Map.of()),
                CircuitType.AND_GATE);
        knowledgeBase.put(new Pattern(Map.of("wire", 3, "torch", 0), Map.of()),
                CircuitType.OR_GATE);
        knowledgeBase.put(new Pattern(Map.of("comparator", 2, "repeater", 2), Map.of()),
                CircuitType.XOR_GATE);
        knowledgeBase.put(new Pattern(Map.of("piston", 2, "comparator", 1), Map.of()),
                CircuitType.T_FLIP_FLOP);
        knowledgeBase.put(new Pattern(Map.of("comparator", 2, "repeater", 1), Map.of()),
                CircuitType.PULSE_EXTENDER);
        // Needs exactly two repeaters and five wires, with any number of torches or other parts.
        knowledgeBase.put(new Pattern(Map.of("repeater", 2, "wire", 5), Map.of()),
                CircuitType.CLOCK);
        knowledgeBase.put(new Pattern(Map.of("repeater", 1, "comparator", 1), Map.of()),
                CircuitType.MONOSTABLE);
        knowledgeBase.put(new Pattern(Map.of("hopper", 1, "comparator", 1, "repeater", 1), Map.of()),
                CircuitType.ITEM_SORTER);
    }

    // --- Nested types ---

    public enum CircuitType {
        /**
         * The result of classification; UNKNOWN is used when neither the heuristics nor the
         * patterns match.
         */
        NOT_GATE, AND_GATE, OR_GATE, XOR_GATE, FLIP_FLOP, T_FLIP_FLOP,
        PULSE_EXTENDER, CLOCK, MONOSTABLE, ITEM_SORTER, DOOR_CONTROLLER,
        ELEVATOR, FARM, UNKNOWN
    }

    /**
     * automatedPossible holds the result of canAutomateFix, and severity holds the bug severity
     * constant's name as text.
     */
    public record RepairSuggestion(
            String componentId,
            String issue,
            String fix,
            String severity,
            boolean automatedPossible
    ) {}

    /**
     * Counts used only to build the component phrase in explain; inputs is levers plus buttons.
     */
    private record ComponentGroups(
            int wires, int repeaters, int comparators,
            int torches, int pistons, int inputs
    ) {}

    /**
     * Compares per-type counts against a circuit. As a record, it can serve as a map key by value.
     */
    public record Pattern(
            Map<String, Integer> componentCounts,
            Map<String, List<String>> topology
    ) {
        public boolean matches(Circuit circuit) {
            // Tallies components by their lower-cased type constant name, so pattern keys must be
            // written in that form to match at all.
            Map<String, Integer> counts = new HashMap<>();
            for (Component comp : circuit.getComponents().values()) {
                String key = comp.type().name().toLowerCase();
                counts.merge(key, 1, Integer::sum);
            }
            // Only keys named in the pattern are checked, so a circuit may hold any number of
            // other types. For example, {"torch":1,"wire":1} accepts 3 torches, 1 wire and 4
            // levers.
            for (Map.Entry<String, Integer> entry : componentCounts.entrySet()) {
                int actual = counts.getOrDefault(entry.getKey(), 0);
                // Torch counts are a minimum: a pattern asking for 1 torch accepts 1 or more.
                // A torch count of 0 accepts only circuits with no torches.
                // Every other key must match its count exactly. For example, {"wire", 3} rejects a
                // circuit with 4 wires.
                if (entry.getKey().equals("torch")
                        && (actual < entry.getValue() || (entry.getValue() == 0 && actual != 0))) {
                    return false;
                }
                if (!entry.getKey().equals("torch") && actual != entry.getValue()) {
                    return false;
                }
            }
            // An empty count map therefore matches every circuit.
            return true;
        }
    }
}
