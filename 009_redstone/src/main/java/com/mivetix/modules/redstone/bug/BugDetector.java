package com.mivetix.modules.redstone.bug;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.simulator.TickSimulator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Comprehensive bug detection engine for Minecraft redstone circuits.
 * Implements multiple detection strategies for common errors.
 */
public final class BugDetector {

    // Thresholds for various detection rules
    private static final int WIRE_WEAK_THRESHOLD = 15; // Distance from a repeater at which a wire is considered weak
    private static final int BURNOUT_TOGGLE_THRESHOLD = 8;

    /**
     * Runs all bug detection checks on the given circuit.
     * @param circuit the circuit to analyze
     * @return list of detected bugs
     */
    public List<BugReport> detect(Circuit circuit) {
        // Runs the checks in a fixed order, so reports are grouped by check. Each check numbers
        // its own ids from 0, and the prefixes (BUG_, BUG_FL, BUG_WP, BUG_BR, BUG_OL, BUG_IO) keep
        // ids distinct across checks. detectTimingErrors is not run here because it needs a
        // simulator.
        List<BugReport> allBugs = new ArrayList<>();
        allBugs.addAll(detectMissingConnections(circuit));
        allBugs.addAll(detectWeakPower(circuit));
        allBugs.addAll(detectFeedbackLoops(circuit));
        allBugs.addAll(detectBurnoutRisk(circuit));
        allBugs.addAll(detectOverload(circuit));
        allBugs.addAll(detectInvalidOrientations(circuit));
        // Callers get a read-only view and cannot add or remove reports.
        return Collections.unmodifiableList(allBugs);
    }

    /**
     * Detects missing or incomplete connections in the circuit.
     * Checks for a circuit without any power source, repeaters and
     * comparators without input, and isolated wires.
     */
    public List<BugReport> detectMissingConnections(Circuit circuit) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        // Check for components with no power source in the circuit
        boolean hasPowerSource = false;
        for (Component comp : circuit.getComponents().values()) {
            if (comp instanceof Component.Lever || comp instanceof Component.RedstoneBlock ||
                    comp instanceof Component.Button || comp instanceof Component.PressurePlate ||
                    comp instanceof Component.Torch) {
                hasPowerSource = true;
                break;
            }
        }

        // An empty circuit produces no report, even though it has no source.
        if (!hasPowerSource && !circuit.isEmpty()) {
            reports.add(new BugReport(
                    "BUG_" + bugsFound++, BugType.MISSING_CONNECTION, Severity.HIGH,
                    "No power source found in circuit", "N/A", "N/A",
                    "Add a lever, button, or redstone block to power the circuit.", null));
        }

        // Check repeaters: input must exist at correct relative position
        for (Component.Repeater repeater : circuit.getRepeaters()) {
            // The input is one step against the facing. For example, a repeater at (5,64,3) whose
            // opposite direction has dx=-1, dy=0, dz=0 takes input from (4,64,3).
            Component.Position inputPos = new Component.Position(
                    repeater.x() + repeater.facing().opposite().dx(),
                    repeater.y() + repeater.facing().opposite().dy(),
                    repeater.z() + repeater.facing().opposite().dz()
            );
            List<Component> inputComps = circuit.getComponentsAt(inputPos);
            // Any component at the input position satisfies this check, whatever its type or
            // facing.
            if (inputComps.isEmpty()) {
                reports.add(new BugReport(
                        "BUG_" + bugsFound++, BugType.MISSING_CONNECTION, Severity.HIGH,
                        "Repeater " + repeater.id() + " has no input at " + inputPos,
                        inputPos.x() + "," + inputPos.y() + "," + inputPos.z(),
                        repeater.id(),
                        "Place a wire or component at the repeater input position.", null));
            }
        }

        // Check comparators: need input in correct positions
        for (Component.Comparator comp : circuit.getComparators()) {
            // Only the rear input is checked here; side inputs are not looked at.
            Component.Position inputPos = new Component.Position(
                    comp.x() + comp.facing().opposite().dx(),
                    comp.y() + comp.facing().opposite().dy(),
                    comp.z() + comp.facing().opposite().dz()
            );
            List<Component> inputComps = circuit.getComponentsAt(inputPos);
            if (inputComps.isEmpty()) {
                reports.add(new BugReport(
                        "BUG_" + bugsFound++, BugType.MISSING_CONNECTION, Severity.HIGH,
                        "Comparator " + comp.id() + " has no input at " + inputPos,
                        inputPos.x() + "," + inputPos.y() + "," + inputPos.z(),
                        comp.id(),
                        "Place a wire or container at the comparator input position.", null));
            }
        }

        // Check for wires with no neighbors (isolated)
        for (Component.Wire wire : circuit.getWires()) {
            // Isolation is judged from the wire's own neighbor list, not by scanning the blocks
            // around it.
            if (wire.neighbors().isEmpty()) {
                reports.add(new BugReport(
                        "BUG_" + bugsFound++, BugType.MISSING_CONNECTION, Severity.MEDIUM,
                        "Wire " + wire.id() + " at (" + wire.x() + "," + wire.y() + "," + wire.z() + ") is isolated with no neighbors.",
                        wire.x() + "," + wire.y() + "," + wire.z(),
                        wire.id(),
                        "Connect the wire to other components or remove it.", null));
            }
        }

        return reports;
    }

    /**
     * Detects timing errors: runs the simulation, then checks subtract-mode
     * comparators for missing rear wire input and powered repeaters with
     * mismatched delays.
     */
    public List<BugReport> detectTimingErrors(Circuit circuit, TickSimulator simulator) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        // Run simulation for a number of ticks and track state changes
        simulator.buildCircuit(circuit);

        // The number of ticks is fixed. After the loop, each component id maps to exactly 100
        // power samples, one per tick. buildCircuit must run before the first tick.
        int ticksToRun = 100;
        Map<String, List<Integer>> histories = new HashMap<>();

        for (int t = 0; t < ticksToRun; t++) {
            simulator.tick();
            for (Map.Entry<String, Component> entry : circuit.getComponents().entrySet()) {
                histories.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .add(entry.getValue().powerLevel());
            }
        }

        // Check for comparator subtract mode without proper inputs
        for (Component.Comparator comp : circuit.getComparators()) {
            if (comp.mode() == Component.CompareMode.SUBTRACT) {
                // Check for a wire at the rear input
                Component.Position inputPos = new Component.Position(
                        comp.x() + comp.facing().opposite().dx(),
                        comp.y() + comp.facing().opposite().dy(),
                        comp.z() + comp.facing().opposite().dz()
                );
                // Only a wire at the rear counts here. detectMissingConnections accepts any
                // component at the same position.
                boolean hasInput = circuit.getComponentsAt(inputPos).stream()
                        .anyMatch(c -> c.type() == Component.ComponentType.WIRE);
                if (!hasInput) {
                    reports.add(new BugReport(
                            "BUG_T" + bugsFound++, BugType.TIMING_ERROR, Severity.MEDIUM,
                            "Comparator " + comp.id() + " in subtract mode may have incorrect input wiring.",
                            comp.x() + "," + comp.y() + "," + comp.z(),
                            comp.id(),
                            "Verify subtract mode comparator has valid rear and side inputs.", null));
                }
            }
        }

        // Check for repeater chains where delays might mismatch, read from the simulated copy
        List<Component.Repeater> repeaters = simulator.getCircuit().getRepeaters();
        if (repeaters.size() >= 2) {
            for (int i = 0; i < repeaters.size(); i++) {
                for (int j = i + 1; j < repeaters.size(); j++) {
                    Component.Repeater a = repeaters.get(i);
                    Component.Repeater b = repeaters.get(j);
                    // Power levels are the ones read after the 100 ticks. A pair is compared only
                    // when both repeaters are powered.
                    if (a.powerLevel() > 0 && b.powerLevel() > 0 && a.delay().ticks() != b.delay().ticks()) {
                        reports.add(new BugReport(
                                "BUG_T" + bugsFound++, BugType.TIMING_ERROR, Severity.LOW,
                                "Repeaters " + a.id() + " and " + b.id() + " have mismatched delays (" +
                                        a.delay().ticks() + " vs " + b.delay().ticks() + ") which may cause timing issues.",
                                "N/A", a.id(),
                                "Match repeater delays or validate timing requirements.", null));
                        // This leaves the inner loop only, so each repeater a is reported at most
                        // once as the first member of a pair. A later repeater can still appear
                        // again as a.
                        break; // Report at most one mismatch per repeater
                    }
                }
            }
        }

        return reports;
    }

    /**
     * Detects feedback loops without repeaters: chains of components that
     * form a cycle without any repeater to break the loop.
     */
    public List<BugReport> detectFeedbackLoops(Circuit circuit) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        // Build adjacency list from wire neighbors and adjacent components
        Map<String, List<String>> adj = new HashMap<>();
        for (Map.Entry<String, Component> entry : circuit.getComponents().entrySet()) {
            String id = entry.getKey();
            Component comp = entry.getValue();
            // The list may hold duplicates when a wire neighbor is also spatially adjacent. Ids
            // are not filtered against the circuit.
            List<String> neighbors = new ArrayList<>();

            // Get neighbors based on type
            if (comp instanceof Component.Wire wire) {
                neighbors.addAll(wire.neighbors());
            }
            // Check adjacent positions for component connections
            for (Component.Direction dir : Component.Direction.values()) {
                Component.Position np = new Component.Position(
                        comp.x() + dir.dx(), comp.y() + dir.dy(), comp.z() + dir.dz());
                for (Component c : circuit.getComponentsAt(np)) {
                    neighbors.add(c.id());
                }
            }
            adj.put(id, neighbors);
        }

        // DFS for cycle detection without repeaters
        Set<String> visited = new HashSet<>();
        Map<String, String> parent = new HashMap<>();

        // visited is shared across roots, so each component is entered once overall. Each new root
        // starts with an empty recursion stack.
        for (String id : circuit.getComponents().keySet()) {
            if (!visited.contains(id)) {
                // bugsFound is still 0 here. Report ids come from startBugIdx plus the current
                // report count instead.
                detectLoopsDfs(id, adj, visited, new HashSet<>(), parent, circuit, reports, bugsFound);
            }
        }

        return reports;
    }

    /**
     * Depth-first search: a neighbor already on recStack is an ancestor on the current path, so
     * the edge to it closes a cycle.
     */
    private void detectLoopsDfs(String current, Map<String, List<String>> adj,
                                Set<String> visited, Set<String> recStack, Map<String, String> parent,
                                Circuit circuit, List<BugReport> reports, int startBugIdx) {
        visited.add(current);
        recStack.add(current);

        for (String neighbor : adj.getOrDefault(current, List.of())) {
            if (!visited.contains(neighbor)) {
                parent.put(neighbor, current);
                detectLoopsDfs(neighbor, adj, visited, recStack, parent, circuit, reports, startBugIdx);
            } else if (recStack.contains(neighbor) && !neighbor.equals(parent.get(current))) {
                // Back edge found (the edge back to the parent is the same connection, not a
                // loop) - check if there's a repeater in the chain
                boolean hasDiode = false;
                // Check if neighbor is a repeater (which would break the loop)
                Component neighborComp = circuit.get(neighbor);
                // The component that closes the back edge and every one on the path from it to
                // current are tested. A repeater anywhere on the cycle suppresses the report.
                if (neighborComp instanceof Component.Repeater) {
                    hasDiode = true;
                }
                for (String c = current; !c.equals(neighbor); c = parent.get(c)) {
                    hasDiode |= circuit.get(c) instanceof Component.Repeater;
                }
                if (!hasDiode) {
                    reports.add(new BugReport(
                            "BUG_FL" + (startBugIdx + reports.size()), BugType.FEEDBACK_LOOP, Severity.HIGH,
                            "Feedback loop detected involving component " + current + ". " +
                                    "Add a repeater to break the loop.",
                            "N/A", current,
                            "Insert a repeater in the loop to provide one-way signal flow.", null));
                }
            }
        }

        // Popping on the way out keeps recStack equal to the current path. Without this, finished
        // branches would be seen as ancestors.
        recStack.remove(current);
    }

    /**
     * Detects weak power: wires that lie 15 or more blocks from the nearest
     * repeater, searched outward from each wire. Stops after five reports.
     */
    public List<BugReport> detectWeakPower(Circuit circuit) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        // BFS from each wire to find weak signal paths
        int maxExplored = 10000;

        // Each wire gets its own breadth-first search over block positions, including empty ones,
        // with its own visited set and exploration cap.
        for (Component.Wire wire : circuit.getWires()) {
            Set<String> visited = new HashSet<>();
            Deque<Component.Position> queue = new ArrayDeque<>();
            Map<Component.Position, Integer> distances = new HashMap<>();

            Component.Position start = new Component.Position(wire.x(), wire.y(), wire.z());
            queue.add(start);
            // visited uses the "x,y,z" string key, while distances is keyed by Position.
            visited.add(posKey(start));
            distances.put(start, 0);

            int explored = 0;
            while (!queue.isEmpty() && explored < maxExplored) {
                Component.Position current = queue.poll();
                int dist = distances.getOrDefault(current, 0);

                if (dist >= 16) continue; // out of range

                // Caps the positions expanded per wire at maxExplored. The search can end early on
                // large open areas.
                explored++;
                for (Component.Direction dir : Component.Direction.values()) {
                    Component.Position np = new Component.Position(
                            current.x() + dir.dx(), current.y() + dir.dy(), current.z() + dir.dz());
                    // The first visit fixes a position's distance. A later path that would reach
                    // it with a lower count after a repeater is not taken.
                    if (!visited.add(posKey(np))) continue;

                    List<Component> nearby = circuit.getComponentsAt(np);
                    boolean hasWire = nearby.stream().anyMatch(c -> c.type() == Component.ComponentType.WIRE);
                    boolean hasRepeater = nearby.stream().anyMatch(c -> c instanceof Component.Repeater);

                    // Distance counts steps from the starting wire or from the last repeater
                    // passed. For example, a wire reached 15 steps from the start, with no
                    // repeater on the way, is reported with distance 15.
                    int newDist = hasRepeater ? 0 : dist + 1; // Repeater resets distance
                    distances.put(np, newDist);

                    // Positions at distance 16 or more are recorded but never expanded, which
                    // bounds the search radius.
                    if (newDist < 16) {
                        queue.add(np);
                    }

                    // Report a wire at or beyond the weak-signal distance, then move to the next position
                    if (newDist >= WIRE_WEAK_THRESHOLD && hasWire) {
                        reports.add(new BugReport(
                                "BUG_WP" + bugsFound++, BugType.WEAK_POWER, Severity.MEDIUM,
                                "Wire at (" + np.x() + "," + np.y() + "," + np.z() + ") is " + newDist +
                                        " blocks from nearest repeater. Signal may be too weak.",
                                np.x() + "," + np.y() + "," + np.z(),
                                "N/A",
                                "Insert a repeater to regenerate signal strength.", null));
                        // Leaves the direction loop only. The rest of this position's neighbors
                        // stay unvisited, but the queue keeps draining.
                        break;
                    }
                }
                // At most five weak-power reports are produced across all wires. The outer check
                // returns as soon as the limit is hit.
                if (bugsFound >= 5) break; // Limit output
            }
            if (bugsFound >= 5) {
                return reports;
            }
        }

        return reports;
    }

    /**
     * Detects components in configurations that would cause them to burn out
     * or wear out prematurely. Checks for torches below directly powering
     * components and torches near fast-toggling repeater loops.
     */
    public List<BugReport> detectBurnoutRisk(Circuit circuit) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        // Check torches: if a block being powered directly above, torch will burn out
        for (Component.Torch torch : circuit.getTorches()) {
            // Only the block directly above the torch (y+1) is examined.
            Component.Position above = new Component.Position(torch.x(), torch.y() + 1, torch.z());
            List<Component> aboveComps = circuit.getComponentsAt(above);

            boolean hasWireAbove = aboveComps.stream().anyMatch(c -> c.type() == Component.ComponentType.WIRE);
            // Counts as directly powered if the block above holds a redstone block, a powered
            // torch, an active lever or a pressed button.
            boolean isPoweredDirectly = aboveComps.stream().anyMatch(c ->
                    c instanceof Component.RedstoneBlock ||
                            (c instanceof Component.Torch t && t.powered()) ||
                            (c instanceof Component.Lever l && l.active()) ||
                            (c instanceof Component.Button b && b.pressed()));

            if (isPoweredDirectly) {
                reports.add(new BugReport(
                        "BUG_BR" + bugsFound++, BugType.BURNOUT_RISK, Severity.HIGH,
                        "Torch " + torch.id() + " at (" + torch.x() + "," + torch.y() + "," + torch.z() +
                                ") is on a block being directly powered, risking burnout.",
                        torch.x() + "," + torch.y() + "," + torch.z(),
                        torch.id(),
                        "Remove the power source above the torch or use an indirect connection.", null));
            }

            // Check if the torch is in a clock circuit with fast toggling
            if (hasWireAbove && !isPoweredDirectly) {
                // Find repeaters that form a quick toggle loop near this torch
                List<Component.Repeater> nearbyRepeaters = circuit.getRepeaters().stream()
                        .filter(r -> Math.abs(r.x() - torch.x()) <= 2 &&
                                Math.abs(r.y() - torch.y()) <= 2 &&
                                Math.abs(r.z() - torch.z()) <= 2)
                        .collect(Collectors.toList());

                boolean fastLoop = nearbyRepeaters.stream()
                        .anyMatch(r -> r.delay().ticks() <= 1); // Fast with short delay

                // Needs at least two nearby repeaters, at least one of which has a delay of 1 tick
                // or less.
                if (fastLoop && nearbyRepeaters.size() >= 2) {
                    reports.add(new BugReport(
                            "BUG_BR" + bugsFound++, BugType.BURNOUT_RISK, Severity.MEDIUM,
                            "Torch " + torch.id() + " is in a fast-toggling loop with " +
                                    nearbyRepeaters.size() + " nearby repeaters. Burnout risk.",
                            torch.x() + "," + torch.y() + "," + torch.z(),
                            torch.id(),
                            "Increase repeater delays or redesign the clock circuit.", null));
                }
            }
        }

        return reports;
    }

    /**
     * Detects overload: a single power source driving a large circuit, a large
     * circuit without power source, and wires with too many connections.
     */
    public List<BugReport> detectOverload(Circuit circuit) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        // Check for single power sources driving many components
        int powerSourceCount = 0;
        // This count covers levers, redstone blocks, torches, buttons and pressure plates.
        for (Component comp : circuit.getComponents().values()) {
            if (comp instanceof Component.Lever || comp instanceof Component.RedstoneBlock
                    || comp instanceof Component.Torch || comp instanceof Component.Button
                    || comp instanceof Component.PressurePlate) {
                powerSourceCount++;
            }
        }

        int totalComponents = circuit.size();
        // The size thresholds are strict. With exactly one source, 21 components triggers a report
        // and 20 does not. With two or more sources, no size report is made.
        if (powerSourceCount == 1 && totalComponents > 20) {
            reports.add(new BugReport(
                    "BUG_OL" + bugsFound++, BugType.OVERLOAD, Severity.MEDIUM,
                    "Single power source driving " + totalComponents + " components may cause signal degradation.",
                    "N/A", "N/A",
                    "Consider splitting the circuit or adding intermediate power sources/repeaters.", null));
        } else if (powerSourceCount == 0 && totalComponents > 10) {
            reports.add(new BugReport(
                    "BUG_OL" + bugsFound++, BugType.OVERLOAD, Severity.HIGH,
                    "Circuit with " + totalComponents + " components has no power source.",
                    "N/A", "N/A",
                    "Add a power source (lever, button, redstone block).", null));
        }

        // Check for wires with too many connections
        for (Component.Wire wire : circuit.getWires()) {
            // More than six neighbor ids is reported. This is filed under STUCK_SIGNAL, even
            // though it carries the BUG_OL prefix.
            if (wire.neighbors().size() > 6) {
                reports.add(new BugReport(
                        "BUG_OL" + bugsFound++, BugType.STUCK_SIGNAL, Severity.LOW,
                        "Wire " + wire.id() + " at (" + wire.x() + "," + wire.y() + "," + wire.z() +
                                ") has " + wire.neighbors().size() + " connections, which may cause unexpected signal behavior.",
                        wire.x() + "," + wire.y() + "," + wire.z(),
                        wire.id(),
                        "Consider using repeaters to isolate signal paths.", null));
            }
        }

        return reports;
    }

    /**
     * Generates an actionable fix suggestion for a given bug report.
     */
    public String generateFix(BugReport bug) {
        // The switch expression must cover every BugType. Adding a constant without a case here
        // fails compilation. The report's own suggestedFix is not consulted.
        return switch (bug.type()) {
            case MISSING_CONNECTION -> "Add a wire or component to establish the missing connection.";
            case TIMING_ERROR -> "Adjust repeater delays so all signal paths arrive synchronously.";
            case FEEDBACK_LOOP -> "Insert a repeater to create a one-way path and break the feedback loop.";
            case UNLOADED_CHUNK -> "Place a chunk loader or move components inside always-loaded chunks.";
            case INVALID_ORIENTATION -> "Rotate the component so its output faces the intended target.";
            case WEAK_POWER -> "Place a repeater every 14 blocks to regenerate the signal.";
            case BURNOUT_RISK -> "Add a delay to the cycling mechanism to prevent torch burnout.";
            case OVERLOAD -> "Distribute the load across multiple power sources or repeaters.";
            case STUCK_SIGNAL -> "Add a manual reset mechanism or power-cycle the source.";
            case INCOMPATIBLE_VERSION -> "Update the redstone design to match current game mechanics.";
        };
    }

    /**
     * Detects invalid orientation issues: components whose output has no target.
     */
    private List<BugReport> detectInvalidOrientations(Circuit circuit) {
        List<BugReport> reports = new ArrayList<>();
        int bugsFound = 0;

        for (Component.Repeater repeater : circuit.getRepeaters()) {
            Component.Position outputPos = new Component.Position(
                    repeater.x() + repeater.facing().dx(),
                    repeater.y() + repeater.facing().dy(),
                    repeater.z() + repeater.facing().dz()
            );
            List<Component> outputComps = circuit.getComponentsAt(outputPos);
            // Any component at the output position is accepted, whatever its type or facing.
            if (outputComps.isEmpty()) {
                reports.add(new BugReport(
                        "BUG_IO" + bugsFound++, BugType.INVALID_ORIENTATION, Severity.MEDIUM,
                        "Repeater " + repeater.id() + " at (" + repeater.x() + "," + repeater.y() + "," +
                                repeater.z() + ") faces " + repeater.facing() + " but no component is at the output position.",
                        outputPos.x() + "," + outputPos.y() + "," + outputPos.z(),
                        repeater.id(),
                        "Rotate the repeater or place a component at the output.", null));
            }
        }

        for (Component.Comparator comp : circuit.getComparators()) {
            Component.Position outputPos = new Component.Position(
                    comp.x() + comp.facing().dx(),
                    comp.y() + comp.facing().dy(),
                    comp.z() + comp.facing().dz()
            );
            List<Component> outputComps = circuit.getComponentsAt(outputPos);
            if (outputComps.isEmpty()) {
                reports.add(new BugReport(
                        "BUG_IO" + bugsFound++, BugType.INVALID_ORIENTATION, Severity.MEDIUM,
                        "Comparator " + comp.id() + " faces " + comp.facing() + " but no component is at the output position.",
                        outputPos.x() + "," + outputPos.y() + "," + outputPos.z(),
                        comp.id(),
                        "Rotate the comparator or place a component at the output.", null));
            }
        }

        return reports;
    }

    private static String posKey(Component.Position p) {
        // Uses the same "x,y,z" format as the location strings in reports.
        return p.x() + "," + p.y() + "," + p.z();
    }

    // ========== Records ==========

    /**
     * Immutable bug report with detailed information.
     */
    public record BugReport(
            String id,
            BugType type,
            Severity severity,
            String description,
            String location,
            String componentId,
            String suggestedFix,
            String autoFixCode
    ) {}

    /**
     * Types of bugs that can be detected.
     */
    public enum BugType {
        MISSING_CONNECTION,
        TIMING_ERROR,
        FEEDBACK_LOOP,
        UNLOADED_CHUNK,
        INVALID_ORIENTATION,
        WEAK_POWER,
        BURNOUT_RISK,
        OVERLOAD,
        STUCK_SIGNAL,
        INCOMPATIBLE_VERSION
    }

    /**
     * Severity levels for bug reports.
     */
    public enum Severity {
        /**
         * Declared from most to least severe, so sorting by ordinal puts HIGH first.
         */
        HIGH, MEDIUM, LOW
    }
}
