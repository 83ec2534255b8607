package com.mivetix.modules.redstone.visual;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.graph.CircuitGraph;
import com.mivetix.modules.redstone.simulator.TickSimulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Generates visual representations of redstone circuits.
 * Produces timing diagrams, heat maps, power flow visualization, and dependency graphs.
 *
 * Features:
 * - generateTimingDiagram(): structured timing diagram of signal values over ticks
 * - generateHeatMap(): 2D heat map showing how often each position is powered
 * - generatePowerFlow(): Power flow visualization — show how power waves propagate per tick
 * - generateDependencyGraph(): Component dependency graph — which components affect which
 * - animateSignalFlow(): Animate signal flow between components over time (returns text)
 * - getHotSpots(): Identify high-activity areas in the circuit
 */
public final class VisualizationEngine {

    /**
     * A single power flow frame for animation.
     */
    public record PowerFlow(List<PowerState> states) {}

    /**
     * Power state snapshot at one tick for flow visualization.
     */
    public record PowerState(String componentId, int powerLevel, boolean updated) {}

    /**
     * Dependency graph result.
     */
    public record DependencyGraph(List<String> nodes, List<String> edges) {}

    /** Timing diagram data structure. */
    public record TimingDiagram(List<String> labels, int ticks, Map<String, boolean[]> data) {
        /** Returns true if the signal at the given tick is on. */
        public boolean isActive(String label, int tick) {
            boolean[] values = data.get(label);
            if (values == null || tick < 0 || tick >= values.length) return false;
            return values[tick];
        }

        /** Returns a text representation: "#" = on, "_" = off. */
        public String toTextDiagram() {
            StringBuilder sb = new StringBuilder();
            for (String label : labels) {
                boolean[] values = data.get(label);
                if (values == null) continue;
                // The label is left-aligned and padded to 30 characters, but longer labels are not
                // cut, so their rows can run wider.
                sb.append(String.format("%-30s |", label));
                // At most 80 tick columns are drawn per row, so anything beyond tick 79 is left
                // off the text form.
                for (int t = 0; t < Math.min(ticks, 80); t++) {
                    sb.append(values[t] ? "#" : "_");
                }
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /** Heat map data structure. */
    public record HeatMap(int width, int height, int[][] data, int maxValue) {
        /** Returns the heat value at a position. */
        public int getHeat(int x, int z) {
            // Out-of-range coordinates read as 0 instead of throwing. Rows are indexed by z and
            // columns by x.
            if (x < 0 || x >= width || z < 0 || z >= height) return 0;
            return data[z][x];
        }

        /** Returns an ASCII representation with heat characters. */
        public String toAsciiHeatMap() {
            StringBuilder sb = new StringBuilder();
            String gradient = " .,:;+*#@";
            for (int z = 0; z < height; z++) {
                for (int x = 0; x < width; x++) {
                    int val = data[z][x];
                    // With a 9-character gradient, the scale is val * 8 / maxValue with integer
                    // division. For example, val 5 and max 10 gives index 4, which is ';'. Zero
                    // maps to a space and the maximum maps to '@'.
                    int idx = maxValue > 0 ? (val * (gradient.length() - 1) / maxValue) : 0;
                    // The min keeps a cell whose value is above maxValue on the last gradient
                    // character.
                    sb.append(gradient.charAt(Math.min(idx, gradient.length() - 1)));
                }
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Generate a timing diagram showing signal levels at each component over ticks.
     *
     * @param circuit The circuit to visualize.
     * @param ticks   Number of ticks to simulate and display.
     * @return A timing diagram structure.
     */
    public TimingDiagram generateTimingDiagram(Circuit circuit, int ticks) {
        TickSimulator sim = new TickSimulator();
        sim.buildCircuit(circuit);

        // Labels are built in the iteration order of getComponents().values(). The loop below
        // walks the same collection and pairs each label with its component by index, so both
        // traversals must yield the same order.
        List<String> labels = circuit.getComponents().values().stream()
            .map(c -> c.type().name() + "@" + c.x() + "," + c.y() + "," + c.z())
            .collect(Collectors.toList());

        Map<String, boolean[]> data = new LinkedHashMap<>();
        // All ticks run first, and per-tick states are read back from the simulator afterwards.
        for (int tick = 0; tick < ticks; tick++) {
            sim.tick();
        }

        // Two components with the same type and coordinates get the same label. The later one
        // replaces the earlier in data, while labels keeps both entries.
        int idx = 0;
        for (var comp : circuit.getComponents().values()) {
            String label = labels.get(idx);
            boolean[] values = new boolean[ticks];
            for (int t = 0; t < ticks; t++) {
                Map<String, Integer> state = sim.getState(t);
                int power = state.getOrDefault(comp.id(), 0);
                // Any power above 0 counts as on, so signal strength is not kept.
                values[t] = power > 0;
            }
            data.put(label, values);
            idx++;
        }

        return new TimingDiagram(labels, ticks, data);
    }

    /**
     * Generate a 2D heat map counting how many ticks each position was powered during the simulation.
     * The dimensions span the powered positions on the X and Z axes.
     *
     * @param circuit The circuit to visualize.
     * @return A HeatMap structure.
     */
    public HeatMap generateHeatMap(Circuit circuit) {
        TickSimulator sim = new TickSimulator();
        sim.buildCircuit(circuit);

        // Run simulation to collect power data
        int ticks = 50;
        // The heat map always covers a fixed 50-tick run.
        for (int t = 0; t < ticks; t++) sim.tick();

        // Count how often each position is powered
        Map<Component.Position, Integer> powerFrequency = new HashMap<>();
        for (int t = 0; t < ticks; t++) {
            Map<String, Integer> state = sim.getState(t);
            for (Map.Entry<String, Integer> entry : state.entrySet()) {
                Component comp = circuit.get(entry.getKey());
                // State entries whose id has no component in the circuit are ignored.
                if (comp == null) continue;
                if (entry.getValue() > 0) {
                    powerFrequency.merge(comp.position(), 1, Integer::sum);
                }
            }
        }

        // With nothing powered, this returns a 1x1 map with maxValue 1, so the ASCII scaling never
        // divides by zero.
        if (powerFrequency.isEmpty()) {
            return new HeatMap(1, 1, new int[][]{{0}}, 1);
        }

        int minX = powerFrequency.keySet().stream().mapToInt(Component.Position::x).min().orElse(0);
        int maxX = powerFrequency.keySet().stream().mapToInt(Component.Position::x).max().orElse(0);
        int minZ = powerFrequency.keySet().stream().mapToInt(Component.Position::z).min().orElse(0);
        int maxZ = powerFrequency.keySet().stream().mapToInt(Component.Position::z).max().orElse(0);

        // The grid spans only the powered positions. For example, x from 3 to 7 gives a width of
        // 5.
        int width = Math.max(1, maxX - minX + 1);
        int height = Math.max(1, maxZ - minZ + 1);

        int[][] data = new int[height][width];
        int maxValue = 0;

        for (Map.Entry<Component.Position, Integer> entry : powerFrequency.entrySet()) {
            int x = entry.getKey().x() - minX;
            int z = entry.getKey().z() - minZ;
            if (x >= 0 && x < width && z >= 0 && z < height) {
                // Positions that differ only in Y land in the same cell, and their counts are
                // summed.
                data[z][x] += entry.getValue();
                if (data[z][x] > maxValue) maxValue = data[z][x];
            }
        }

        return new HeatMap(width, height, data, Math.max(1, maxValue));
    }

    /**
     * Generate power flow visualization - show how power waves propagate per tick.
     * Returns a list of PowerFlow frames for each simulation tick.
     *
     * @param circuit   The circuit to visualize.
     * @param simulator Not used; a fresh simulator is built from the circuit.
     * @return List of power flow frames.
     */
    public List<PowerFlow> generatePowerFlow(Circuit circuit, TickSimulator simulator) {
        List<PowerFlow> frames = new ArrayList<>();
        int maxFrames = 100;

        TickSimulator localSim = new TickSimulator();
        localSim.buildCircuit(circuit);

        for (int tick = 0; tick < maxFrames; tick++) {
            // The state is copied before the tick below advances it, so frame n shows the state
            // after n ticks and frame 0 shows the freshly built circuit.
            Map<String, Integer> currentState = new HashMap<>(localSim.getCurrentState());
            // The first frame compares against an empty map, so every component in it is marked
            // updated.
            Map<String, Integer> previousState = tick > 0 ? localSim.getState(tick - 1) :
                Collections.emptyMap();

            List<PowerState> states = new ArrayList<>();
            for (var entry : currentState.entrySet()) {
                String id = entry.getKey();
                int power = entry.getValue();
                // An id absent from the previous state compares unequal with null and counts as
                // updated.
                boolean changed = !Objects.equals(entry.getValue(), previousState.get(id));
                states.add(new PowerState(id, power, changed));
            }

            frames.add(new PowerFlow(states));
            localSim.tick();
        }

        return Collections.unmodifiableList(frames);
    }

    /**
     * Generate a component dependency graph (Graphviz-like text format).
     * Shows which components affect which, and their connections.
     *
     * @param graph The circuit graph to export.
     * @return A Graphviz-format dependency graph string.
     */
    public String generateDependencyGraph(CircuitGraph graph) {
        StringBuilder sb = new StringBuilder();
        // The output is Graphviz DOT, laid out left to right.
        sb.append("digraph Circuit {\n");
        sb.append("  rankdir=LR;\n");
        sb.append("  node [shape=box, style=filled];\n");

        for (CircuitGraph.CircuitNode node : graph.getNodes()) {
            String color = getNodeColor(node.component());
            // The escaped "\\n" writes a literal backslash-n, which Graphviz renders as a line
            // break inside the label.
            sb.append("  \"").append(node.id()).append("\" [label=\"")
              .append(node.component().type().name())
              .append("\\n(")
              .append(node.component().x()).append(",")
              .append(node.component().y()).append(",")
              .append(node.component().z()).append(")\", ")
              .append("fillcolor=").append(color)
              .append("];\n");
        }

        // Edges go in a second pass so that every node declaration comes before any edge.
        for (CircuitGraph.CircuitNode node : graph.getNodes()) {
            for (CircuitGraph.CircuitEdge edge : node.connections()) {
                // Each edge is written once, from its source node. Edges from a component to
                // itself are not drawn.
                if (edge.from().equals(edge.to()) || !edge.from().equals(node.id())) continue;
                sb.append("  \"").append(edge.from())
                  .append("\" -> \"").append(edge.to())
                  .append("\" [label=\"").append(edge.type().name())
                  .append(" d").append(edge.delay())
                  .append("\"];\n");
            }
        }

        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Animate signal flow between components over time.
     * Returns a text listing of the powered components at each tick.
     *
     * @param circuit  The circuit to animate.
     * @param simulator Supplies the number of ticks to show (30 if null, at most 60).
     * @return The animation as text, one line per tick.
     */
    public String animateSignalFlow(Circuit circuit, TickSimulator simulator) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Signal Flow Animation ===\n");

        TickSimulator localSim = new TickSimulator();
        localSim.buildCircuit(circuit);
        // The frame count comes from the given simulator's tick count, capped at 60, or 30 when
        // none is given. For example, 120 ticks gives 60 frames.
        int frames = Math.min(simulator != null ? (int) simulator.getTickCount() : 30, 60);

        for (int tick = 0; tick < frames; tick++) {
            Map<String, Integer> state = localSim.getState(tick);
            sb.append("Tick ").append(tick).append(": ");
            List<String> active = new ArrayList<>();

            for (var entry : state.entrySet()) {
                if (entry.getValue() > 0) {
                    Component comp = circuit.get(entry.getKey());
                    if (comp != null) {
                        // Each entry shows type and power level, not position.
                        active.add(comp.type().name() + "@" + entry.getValue());
                    }
                }
            }

            if (active.isEmpty()) {
                sb.append("(idle)");
            } else {
                for (int a = 0; a < active.size(); a++) {
                    if (a > 0) sb.append(", ");
                    sb.append(active.get(a));
                }
            }
            sb.append("\n");
            // No tick is run after the last frame, so only frames - 1 ticks are simulated.
            if (tick < frames - 1) {
                localSim.tick();
            }
        }

        sb.append("=== End of Animation ===\n");
        return sb.toString();
    }

    /**
     * Identify high-activity areas in the circuit.
     * Returns component descriptions ranked by how often they change state.
     *
     * @param circuit The circuit to analyze.
     * @return List of high-activity component descriptions, most active first.
     */
    public List<String> getHotSpots(Circuit circuit) {
        TickSimulator sim = new TickSimulator();
        sim.buildCircuit(circuit);

        int totalTicks = 60;
        for (int t = 0; t < totalTicks; t++) {
            sim.tick();
        }

        Map<String, Integer> changeCounts = new HashMap<>();
        // Every component starts at 0, so components that never change can still fill the ranking.
        for (var comp : circuit.getComponents().values()) {
            changeCounts.put(comp.id(), 0);
        }

        // Each tick is compared with the one before it. Over 60 ticks that makes 59 comparisons,
        // so no count can exceed 59.
        for (int t = 1; t < totalTicks; t++) {
            Map<String, Integer> prev = sim.getState(t - 1);
            Map<String, Integer> curr = sim.getState(t);
            for (var entry : curr.entrySet()) {
                Integer prevVal = prev.get(entry.getKey());
                // An id missing from the previous state counts as a change.
                if (prevVal != null && prevVal.equals(entry.getValue())) continue;
                // Ids not in the circuit are added here too and are later shown by their raw id.
                changeCounts.merge(entry.getKey(), 1, Integer::sum);
            }
        }

        // Return top 10 by change count
        return changeCounts.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(10)
            .map(e -> {
                // Entries with equal counts come out in HashMap order, which is not fixed.
                Component comp = circuit.get(e.getKey());
                String desc = comp != null ?
                    comp.type().name() + "@(" + comp.x() + "," + comp.y() + "," + comp.z() + ")" : e.getKey();
                return desc + " changed " + e.getValue() + " times";
            })
            .collect(Collectors.toList());
    }

    /**
     * Colors are returned already quoted for DOT, and unlisted types fall back to white.
     */
    private String getNodeColor(Component comp) {
        return switch (comp.type()) {
            case REDSTONE_BLOCK -> "\"red\"";
            case TORCH -> "\"orange\"";
            case REPEATER -> "\"lightblue\"";
            case COMPARATOR -> "\"lightgreen\"";
            case WIRE -> "\"lightcoral\"";
            case LEVER -> "\"gold\"";
            case BUTTON -> "\"tan\"";
            case PISTON, STICKY_PISTON -> "\"yellow\"";
            case OBSERVER -> "\"plum\"";
            case HOPPER -> "\"gray\"";
            case DROPPER, DISPENSER -> "\"darkgray\"";
            default -> "\"white\"";
        };
    }
}
