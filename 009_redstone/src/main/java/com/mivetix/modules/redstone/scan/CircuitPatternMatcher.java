/*
 * Keeps an ordered list of CircuitPattern records and tests a Circuit against them; the list is
 * filled with built-in gate, clock, flip-flop, sorter, door and farm patterns at construction and
 * extended by registerPattern. A pattern matches when the circuit has at least its per-type
 * component counts and each topology rule whose source role selects any components finds some
 * adjacent source-target pair. matchPattern, matchAll and detectType all filter the same list
 * through matches. They differ only in whether they take the first hit, every hit, or the hit with
 * the largest total count, whose CircuitType becomes the detected type.
 */
package com.mivetix.modules.redstone.scan;

import com.mivetix.modules.redstone.ai.AiReasoner;
import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Matches known redstone circuit patterns against a scanned circuit.
 */
public final class CircuitPatternMatcher {

    /**
     * Order decides matchPattern, which takes the first match. detectType takes the most specific
     * match, the one asking for the most components, and the first of those on a tie. The
     * built-ins are added in the constructor before any custom pattern.
     */
    private final List<CircuitPattern> patterns = new ArrayList<>();

    /**
     * Creates a new matcher with built-in patterns.
     */
    public CircuitPatternMatcher() {
        // Built-in counts use the keys componentTypeKey produces, and their topology keys are role
        // names findComponentsByRole handles, such as wire1 or input_a.
        registerBuiltInPatterns();
    }

    /**
     * Register a custom pattern.
     */
    public void registerPattern(CircuitPattern pattern) {
        // There is no check for a repeated name or pattern, so a pattern added twice is tested
        // twice and appears twice in matchAll and getKnownPatterns.
        patterns.add(pattern);
    }

    /**
     * Returns the first matching pattern for the given circuit, if any.
     */
    public Optional<CircuitPattern> matchPattern(Circuit circuit) {
        // Because the list keeps insertion order, a circuit that satisfies both NOT Gate and
        // Repeater Clock gets NOT Gate here, the earlier built-in, while detectType picks Repeater
        // Clock for the same circuit.
        return patterns.stream()
                .filter(p -> p.matches(circuit))
                .findFirst();
    }

    /**
     * Returns all patterns that match the given circuit.
     */
    public List<CircuitPattern> matchAll(Circuit circuit) {
        // matches runs on every pattern, and the result keeps list order and cannot be changed by
        // the caller.
        return patterns.stream()
                .filter(p -> p.matches(circuit))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns all known patterns.
     */
    public List<CircuitPattern> getKnownPatterns() {
        // This is a read-only view over the live list, so patterns registered later also show up
        // in a list returned earlier.
        return Collections.unmodifiableList(patterns);
    }

    /**
     * Detect the circuit type based on pattern matching.
     */
    public AiReasoner.CircuitType detectType(Circuit circuit) {
        // Specificity is the sum of a pattern's componentCounts values: NOT Gate scores 2,
        // Repeater Clock 6 and Piston Door 7, so a circuit matching both NOT Gate and Piston Door
        // is typed DOOR_CONTROLLER.
        Optional<CircuitPattern> match = matchAll(circuit).stream().max(Comparator.comparingInt(
                p -> p.componentCounts().values().stream().mapToInt(Integer::intValue).sum()));
        // With no match at all, UNKNOWN is returned rather than an empty value.
        return match.map(CircuitPattern::type).orElse(AiReasoner.CircuitType.UNKNOWN);
    }

    // ── Built-In Patterns ─────────────────────────────────────────────────────

    private void registerBuiltInPatterns() {
        // NOT Gate: single torch on wire
        patterns.add(new CircuitPattern(
                "NOT Gate",
                AiReasoner.CircuitType.NOT_GATE,
                Map.of(
                        "torch", 1,
                        "wire", 1
                ),
                Map.of(
                        "wire", List.of("torch")
                ),
                "A single torch inverter: input power turns the torch off; no input turns it on."
        ));

        // AND Gate: two torches in series
        patterns.add(new CircuitPattern(
                "AND Gate",
                AiReasoner.CircuitType.AND_GATE,
                Map.of(
                        "torch", 2,
                        "wire", 2
                ),
                Map.of(
                        "wire1", List.of("torch1"),
                        "wire2", List.of("torch2"),
                        "torch1", List.of("output"),
                        "torch2", List.of("output")
                ),
                "Two-input AND gate using two torches: both inputs must be on for output."
        ));

        // Clock: two repeaters facing opposite directions
        patterns.add(new CircuitPattern(
                "Repeater Clock",
                AiReasoner.CircuitType.CLOCK,
                Map.of(
                        "repeater", 2,
                        "wire", 4
                ),
                Map.of(
                        "repeater1", List.of("wire1"),
                        "wire1", List.of("repeater2"),
                        "repeater2", List.of("wire2"),
                        "wire2", List.of("repeater1")
                ),
                "A repeating clock using two repeaters facing opposite directions connected by wire."
        ));

        // Clock: two torches in a loop
        patterns.add(new CircuitPattern(
                "Torch Clock",
                AiReasoner.CircuitType.CLOCK,
                Map.of(
                        "torch", 2,
                        "wire", 3
                ),
                Map.of(
                        "torch1", List.of("wire1"),
                        "wire1", List.of("torch2"),
                        "torch2", List.of("wire2"),
                        "wire2", List.of("torch1")
                ),
                "A clock circuit using two torches in a feedback loop creating oscillation."
        ));

        // T Flip-Flop: pistons and comparator
        patterns.add(new CircuitPattern(
                "T Flip-Flop",
                AiReasoner.CircuitType.T_FLIP_FLOP,
                Map.of(
                        "piston", 2,
                        "comparator", 1,
                        "redstone_block", 1
                ),
                Map.of(
                        "input", List.of("piston1"),
                        "piston1", List.of("redstone_block"),
                        "redstone_block", List.of("comparator"),
                        "comparator", List.of("piston2")
                ),
                "A T flip-flop that toggles state on each input pulse using sticky pistons."
        ));

        // Monostable Circuit
        patterns.add(new CircuitPattern(
                "Monostable Circuit",
                AiReasoner.CircuitType.MONOSTABLE,
                Map.of(
                        "repeater", 1,
                        "comparator", 1
                ),
                Map.of(
                        "input", List.of("repeater"),
                        "repeater", List.of("comparator"),
                        "comparator", List.of("output")
                ),
                "A monostable circuit producing a single brief pulse from a longer input signal."
        ));

        // Item Sorter
        patterns.add(new CircuitPattern(
                "Item Sorter",
                AiReasoner.CircuitType.ITEM_SORTER,
                Map.of(
                        "hopper", 1,
                        "comparator", 1,
                        "repeater", 1
                ),
                Map.of(
                        "hopper", List.of("comparator"),
                        "comparator", List.of("repeater"),
                        "repeater", List.of("hopper")
                ),
                "An item sorter using a hopper, comparator, and repeater to filter items."
        ));

        // Pulse Extender
        patterns.add(new CircuitPattern(
                "Pulse Extender",
                AiReasoner.CircuitType.PULSE_EXTENDER,
                Map.of(
                        "comparator", 2,
                        "repeater", 1
                ),
                Map.of(
                        "input", List.of("comparator1"),
                        "comparator1", List.of("repeater"),
                        "repeater", List.of("comparator2"),
                        "comparator2", List.of("output")
                ),
                "A pulse extender using two comparators with feedback to prolong input pulses."
        ));

        // Door Controller
        patterns.add(new CircuitPattern(
                "Piston Door",
                AiReasoner.CircuitType.DOOR_CONTROLLER,
                Map.of(
                        "piston", 2,
                        "wire", 4,
                        "lever", 1
                ),
                Map.of(
                        "lever", List.of("wire"),
                        "wire", List.of("piston1", "piston2")
                ),
                "A simple door controller using pistons activated by a lever through wires."
        ));

        // Farm Controller
        patterns.add(new CircuitPattern(
                "Farm Controller",
                AiReasoner.CircuitType.FARM,
                Map.of(
                        "piston", 2,
                        "observer", 1,
                        "dispenser", 1
                ),
                Map.of(
                        "observer", List.of("wire"),
                        "wire", List.of("piston1", "piston2", "dispenser")
                ),
                "A farm automation circuit using an observer to trigger pistons and a dispenser."
        ));

        // OR Gate
        patterns.add(new CircuitPattern(
                "OR Gate",
                AiReasoner.CircuitType.OR_GATE,
                Map.of(
                        "wire", 3,
                        "lever", 2
                ),
                Map.of(
                        "lever1", List.of("wire"),
                        "lever2", List.of("wire"),
                        "wire", List.of("output")
                ),
                "An OR gate implemented by joining two input wires at a common output."
        ));

        // XOR Gate: using comparators
        patterns.add(new CircuitPattern(
                "XOR Gate",
                AiReasoner.CircuitType.XOR_GATE,
                Map.of(
                        "comparator", 2,
                        "torch", 1,
                        "repeater", 2
                ),
                Map.of(
                        "input_a", List.of("comparator1"),
                        "input_b", List.of("comparator2"),
                        "comparator1", List.of("torch"),
                        "torch", List.of("output")
                ),
                "An XOR gate using comparators and a torch for exclusive-or logic."
        ));
    }

    // ── PatternMatcher records ────────────────────────────────────────────────

    /**
     * Represents a matchable circuit pattern with component topology rules.
     */
    public record CircuitPattern(
            String name,
            AiReasoner.CircuitType type,
            Map<String, Integer> componentCounts,
            Map<String, List<String>> topology,
            String description
    ) {
        /**
         * Checks if this pattern matches the given circuit.
         * Matching is lenient: checks type distribution, adjacency, and rough topology.
         */
        public boolean matches(Circuit circuit) {
            // Every component in the circuit is tallied under its componentTypeKey, so counts
            // cover the whole circuit and not just components near each other.
            Map<String, Integer> circuitCounts = new HashMap<>();
            for (Component comp : circuit.getComponents().values()) {
                String key = componentTypeKey(comp);
                circuitCounts.merge(key, 1, Integer::sum);
            }

            // Check component counts (circuit must have at least pattern counts)
            for (Map.Entry<String, Integer> expected : componentCounts.entrySet()) {
                // Counts are minimums, not exact. A circuit with 5 torches and 10 wires passes the
                // NOT Gate count.
                int circuitVal = circuitCounts.getOrDefault(expected.getKey(), 0);
                // A type the circuit lacks reads as 0 and fails any positive requirement.
                if (circuitVal < expected.getValue()) {
                    return false;
                }
            }

            // Check topology: components listed as neighbors must be adjacent
            if (!topology.isEmpty()) {
                // Topology runs only after the counts pass, and an empty topology map leaves the
                // result to the counts alone.
                if (!checkTopology(circuit)) {
                    return false;
                }
            }

            return true;
        }

        private boolean checkTopology(Circuit circuit) {
            // For each component role in topology, find matching components
            for (Map.Entry<String, List<String>> rule : topology.entrySet()) {
                // Every rule must pass, and the method returns false at the first rule with no
                // adjacent pair, so the iteration order of topology does not change the answer.
                String sourceKey = rule.getKey();
                List<String> expectedTargets = rule.getValue();

                List<Component> sourceComps = findComponentsByRole(circuit, sourceKey);
                // A rule whose source role selects no components is skipped and counts as passed.
                if (sourceComps.isEmpty()) continue;

                // One adjacent source-target pair anywhere in the circuit satisfies the whole
                // rule, and the breaks leave all three loops as soon as it is found.
                boolean foundConnection = false;
                for (Component source : sourceComps) {
                    for (String expectedTarget : expectedTargets) {
                        List<Component> targetComps = findComponentsByRole(circuit, expectedTarget);
                        // A target role with no components is skipped, and the rule fails only
                        // when none of its listed targets gives an adjacent pair.
                        if (targetComps.isEmpty()) continue;

                        for (Component target : targetComps) {
                            // Example for NOT Gate's wire-to-torch rule: a wire at (0,64,0) and a
                            // torch at (0,65,0) are one step apart, so the rule holds.
                            if (areAdjacent(source, target)) {
                                foundConnection = true;
                                break;
                            }
                        }
                        if (foundConnection) break;
                    }
                    if (foundConnection) break;
                }

                if (!foundConnection) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each branch builds a new list, so callers can add to or trim the result without touching
         * the circuit's own lists.
         */
        private List<Component> findComponentsByRole(Circuit circuit, String roleKey) {
            return switch (roleKey) {
                // Numbered roles such as torch1 and torch2 select the same full list, so numbering
                // in a topology never forces two distinct components.
                case "wire", "wire1", "wire2" -> new ArrayList<>(circuit.getWires());
                case "repeater", "repeater1", "repeater2" -> new ArrayList<>(circuit.getRepeaters());
                case "comparator", "comparator1", "comparator2" -> new ArrayList<>(circuit.getComparators());
                case "torch", "torch1", "torch2" -> new ArrayList<>(circuit.getTorches());
                case "piston", "piston1", "piston2" -> new ArrayList<>(circuit.getPistons());
                case "lever", "lever1", "lever2" -> new ArrayList<>(circuit.getLevers());
                case "button", "button1", "button2" -> new ArrayList<>(circuit.getButtons());
                case "hopper", "hopper1", "hopper2" -> new ArrayList<>(circuit.getHoppers());
                case "observer", "observer1", "observer2" -> new ArrayList<>(circuit.getObservers());
                case "dispenser" -> new ArrayList<>(circuit.getDispensers());
                case "dropper" -> new ArrayList<>(circuit.getDroppers());
                case "redstone_block" -> new ArrayList<>(circuit.getRedstoneBlocks());
                // output selects every wire and every redstone lamp, so a wire-to-output rule is
                // met by two wires side by side, or by a wire paired with itself at distance 0.
                case "output" -> {
                    List<Component> outputs = new ArrayList<>();
                    outputs.addAll(circuit.getWires());
                    outputs.addAll(circuit.getRedstoneLamps());
                    yield outputs;
                }
                // The three input roles share one list of levers, buttons and pressure plates.
                case "input", "input_a", "input_b" -> {
                    List<Component> inputs = new ArrayList<>();
                    for (Component comp : circuit.getComponents().values()) {
                        if (comp instanceof Component.Lever || comp instanceof Component.Button
                                || comp instanceof Component.PressurePlate) {
                            inputs.add(comp);
                        }
                    }
                    // When the circuit has none of those, wires take their place, so an input rule
                    // is tested against wires.
                    if (inputs.isEmpty()) {
                        // Fall back to wires as potential inputs
                        inputs.addAll(circuit.getWires());
                    }
                    yield inputs;
                }
                default -> {
                    List<Component> all = new ArrayList<>();
                    for (Component comp : circuit.getComponents().values()) {
                        // Any other role picks the components whose type().name() equals it,
                        // ignoring case; a custom role such as wire3 has no case above and is
                        // looked up this way.
                        if (comp.type().name().equalsIgnoreCase(roleKey)) {
                            all.add(comp);
                        }
                    }
                    yield all;
                }
            };
        }

        private boolean areAdjacent(Component a, Component b) {
            int dx = Math.abs(a.x() - b.x());
            int dy = Math.abs(a.y() - b.y());
            int dz = Math.abs(a.z() - b.z());
            // This is a Manhattan distance of at most one, meaning the same block or one step
            // along a single axis: diagonal neighbours are not adjacent, and a component is
            // adjacent to itself.
            return dx + dy + dz <= 1;
        }

        /**
         * The keys are the names componentCounts uses; for example, a Component.RedstoneBlock is
         * counted under redstone_block.
         */
        private String componentTypeKey(Component comp) {
            // The switch has no default, which the compiler accepts only because these cases cover
            // every permitted subtype of the sealed Component type; a new subtype makes this
            // switch fail to compile until it gets a case.
            return switch (comp) {
                case Component.Wire w -> "wire";
                case Component.Repeater r -> "repeater";
                case Component.Comparator c -> "comparator";
                case Component.Torch t -> "torch";
                case Component.RedstoneBlock rb -> "redstone_block";
                case Component.Piston p -> "piston";
                case Component.Observer o -> "observer";
                case Component.Hopper h -> "hopper";
                case Component.Dropper d -> "dropper";
                case Component.Dispenser d -> "dispenser";
                case Component.Lever l -> "lever";
                case Component.Button b -> "button";
                case Component.PressurePlate pp -> "pressure_plate";
                case Component.RedstoneLamp rl -> "redstone_lamp";
                case Component.NoteBlock nb -> "note_block";
                case Component.Door d -> "door";
                case Component.Trapdoor t -> "trapdoor";
                case Component.FenceGate fg -> "fence_gate";
                case Component.Rail r -> "rail";
            };
        }
    }
}
