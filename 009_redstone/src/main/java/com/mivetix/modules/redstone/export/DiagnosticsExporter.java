/*
 * Turns a circuit and related results into text files on disk: a hand-built JSON definition, a
 * fixed-layout diagnostic report, a timing diagram, a numbered bug list and an optimization
 * summary. Each export method builds its whole output in a StringBuilder, then creates any missing
 * parent directories and writes the string in one call, replacing an existing file. The class
 * holds no fields, so its methods can be called in any order. exportAll writes the JSON and the
 * report into one directory and adds a simulation log made by running a fresh TickSimulator for a
 * fixed number of ticks.
 */
package com.mivetix.modules.redstone.export;

import com.mivetix.modules.redstone.bug.BugDetector;
import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.simulator.TickSimulator;
import com.mivetix.modules.redstone.visual.VisualizationEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Core exporter module that serializes circuit data, diagnostics,
 * timing diagrams, bug reports, and optimization results to disk.
 *
 * <p>Provides multiple export formats: JSON circuit definitions,
 * text diagnostic reports, and combined optimization reports.</p>
 */
public final class DiagnosticsExporter {

    /**
     * Exports the full circuit state as a JSON circuit definition file.
     *
     * @param circuit   the circuit to export
     * @param file      the output file path
     */
    public void exportJson(Circuit circuit, Path file) throws IOException {
        // The JSON is assembled by hand. Ids and neighbor names pass through jsonEscape, while
        // enum names and numbers are written raw.
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"components\": [\n");

        // firstComp is true only for the first component, and each later one is preceded by ",\n".
        // Three components give two separators, and an empty circuit gives an empty array.
        boolean firstComp = true;
        for (Component comp : circuit.getComponents().values()) {
            if (!firstComp) json.append(",\n");
            firstComp = false;

            json.append("    {");
            json.append("\"id\": \"").append(jsonEscape(comp.id())).append("\", ");
            json.append("\"type\": \"").append(comp.type().name()).append("\", ");
            json.append("\"x\": ").append(comp.x()).append(", ");
            json.append("\"y\": ").append(comp.y()).append(", ");
            json.append("\"z\": ").append(comp.z()).append(", ");
            json.append("\"powerLevel\": ").append(comp.powerLevel());

            // Type-specific fields are added to the same object before its closing brace. A
            // component that matches none of these checks keeps only the six common fields.
            if (comp instanceof Component.Repeater r) {
                json.append(", \"facing\": \"").append(r.facing().name()).append("\"");
                // The delay is written as its tick count, not as the delay object itself.
                json.append(", \"delay\": ").append(r.delay().ticks());
                json.append(", \"locked\": ").append(r.locked());
            }
            if (comp instanceof Component.Comparator c) {
                json.append(", \"facing\": \"").append(c.facing().name()).append("\"");
                json.append(", \"mode\": \"").append(c.mode().name()).append("\"");
            }
            // Wires found among the components carry their neighbor id list here. The separate
            // wires array below lists getWires() with only id, position and power.
            if (comp instanceof Component.Wire w) {
                json.append(", \"neighbors\": [");
                boolean firstN = true;
                for (String n : w.neighbors()) {
                    if (!firstN) json.append(", ");
                    firstN = false;
                    json.append("\"").append(jsonEscape(n)).append("\"");
                }
                json.append("]");
            }

            json.append("}");
        }

        json.append("\n  ],\n");
        json.append("  \"wires\": [\n");

        boolean firstWire = true;
        for (Component.Wire wire : circuit.getWires()) {
            if (!firstWire) json.append(",\n");
            firstWire = false;
            json.append("    {")
                    .append("\"id\": \"").append(jsonEscape(wire.id())).append("\", ")
                    .append("\"x\": ").append(wire.x()).append(", ")
                    .append("\"y\": ").append(wire.y()).append(", ")
                    .append("\"z\": ").append(wire.z()).append(", ")
                    .append("\"powerLevel\": ").append(wire.powerLevel())
                    .append("}");
        }

        json.append("\n  ]\n");
        json.append("}\n");

        // For a bare file name with no parent directory, getParent() returns null, so directory
        // creation is skipped. CREATE with TRUNCATE_EXISTING either creates the file or overwrites
        // an existing one from the start.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, json.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Exports a diagnostic report of the circuit state.
     */
    public void exportReport(Circuit circuit, Path file) throws IOException {
        StringBuilder report = new StringBuilder();
        report.append("========================================\n");
        report.append("       REDSTONE CIRCUIT DIAGNOSTIC REPORT\n");
        report.append("========================================\n\n");

        report.append("--- COMPONENTS ---\n");
        // Header and rows use the same column widths. An id longer than 30 characters pushes the
        // later columns right rather than being cut.
        report.append(String.format("%-30s %-4s %-4s %-4s %-8s\n", "ID", "X", "Y", "Z", "TYPE"));
        report.append("-".repeat(60)).append("\n");
        for (Component comp : circuit.getComponents().values()) {
            report.append(String.format("%-30s %-4d %-4d %-4d %-8s\n",
                    comp.id(), comp.x(), comp.y(), comp.z(), comp.type().name()));
        }
        report.append("\n");

        report.append("--- WIRES ---\n");
        for (Component.Wire wire : circuit.getWires()) {
            // Neighbors are reported only as a count here, not by id.
            report.append(String.format("Wire %s at (%d,%d,%d): power=%d, neighbors=%d\n",
                    wire.id(), wire.x(), wire.y(), wire.z(), wire.powerLevel(), wire.neighbors().size()));
        }
        report.append("\n");

        report.append("--- POWER ANALYSIS ---\n");
        // orElse(0) covers a circuit with no wires, so the line prints 0/15 instead of failing.
        // The /15 denominator is fixed text.
        int maxPower = circuit.getWires().stream()
                .mapToInt(Component.Wire::powerLevel).max().orElse(0);
        report.append("Maximum wire power: ").append(maxPower).append("/15\n");
        // Counts wires with power above zero. With no wires at all, the line reads 0/0.
        long poweredWires = circuit.getWires().stream()
                .filter(w -> w.powerLevel() > 0).count();
        report.append("Powered wires: ").append(poweredWires).append("/")
                .append(circuit.getWires().size()).append("\n\n");

        report.append("--- TIMING ---\n");
        // Sums the delay of every repeater regardless of how they are connected. Repeaters of 2
        // and 4 ticks give 6 ticks.
        int totalDelay = circuit.getRepeaters().stream()
                .mapToInt(r -> r.delay().ticks()).sum();
        report.append("Total repeater delay: ").append(totalDelay).append(" ticks\n");
        // Converts at 0.1 s per redstone tick: 8 ticks gives 0.8. The raw double is printed
        // without rounding, so 3 ticks prints as 0.30000000000000004.
        report.append("Approximate time: ").append(totalDelay * 0.1).append(" seconds\n\n");

        report.append("--- SUMMARY ---\n");
        // The total comes from circuit.size(), separately from the per-type getters below, so it
        // is not computed as their sum.
        report.append("Total components: ").append(circuit.size()).append("\n");
        report.append("Wires: ").append(circuit.getWires().size()).append("\n");
        report.append("Repeaters: ").append(circuit.getRepeaters().size()).append("\n");
        report.append("Comparators: ").append(circuit.getComparators().size()).append("\n");
        report.append("Torches: ").append(circuit.getTorches().size()).append("\n");
        report.append("Pistons: ").append(circuit.getPistons().size()).append("\n");
        report.append("Observers: ").append(circuit.getObservers().size()).append("\n");
        report.append("Levers: ").append(circuit.getLevers().size()).append("\n");
        report.append("Buttons: ").append(circuit.getButtons().size()).append("\n");
        report.append("Pressure Plates: ").append(circuit.getPressurePlates().size()).append("\n");
        report.append("Redstone Lamps: ").append(circuit.getRedstoneLamps().size()).append("\n");
        report.append("Hoppers: ").append(circuit.getHoppers().size()).append("\n");
        report.append("Droppers: ").append(circuit.getDroppers().size()).append("\n");
        report.append("Dispensers: ").append(circuit.getDispensers().size()).append("\n");
        report.append("Doors: ").append(circuit.getDoors().size()).append("\n");
        report.append("\n========================================\n");
        report.append("       END OF REPORT\n");
        report.append("========================================\n");

        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, report.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Exports a timing diagram as a text file.
     */
    public void exportTimingDiagram(VisualizationEngine.TimingDiagram diagram, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        // The text comes entirely from diagram.toTextDiagram(). The exporter adds no header or
        // footer.
        Files.writeString(file, diagram.toTextDiagram(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Exports a bug report listing all detected issues.
     */
    public void exportBugReport(List<BugDetector.BugReport> bugs, Path file) throws IOException {
        StringBuilder report = new StringBuilder();
        report.append("========================================\n");
        report.append("         BUG REPORT\n");
        report.append("========================================\n\n");
        // The count line is written even for an empty list, which then produces no entries between
        // the banners.
        report.append("Total bugs found: ").append(bugs.size()).append("\n\n");

        for (int i = 0; i < bugs.size(); i++) {
            BugDetector.BugReport bug = bugs.get(i);
            // Numbering is the zero-based index plus one, so the third entry prints as Bug #3.
            // Each field goes through append, so a null field prints as the text "null".
            report.append("Bug #").append(i + 1).append(": ").append(bug.type()).append("\n");
            report.append("  ID: ").append(bug.id()).append("\n");
            report.append("  Severity: ").append(bug.severity()).append("\n");
            report.append("  Location: ").append(bug.location()).append("\n");
            report.append("  Component: ").append(bug.componentId()).append("\n");
            report.append("  Description: ").append(bug.description()).append("\n");
            report.append("  Suggested Fix: ").append(bug.suggestedFix()).append("\n");
            report.append("\n");
        }

        report.append("========================================\n");
        report.append("       END OF BUG REPORT\n");
        report.append("========================================\n");

        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, report.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Exports the optimizer's report followed by a short circuit summary.
     */
    public void exportOptimizationReport(Circuit circuit, String optimizerReport, Path file) throws IOException {
        StringBuilder report = new StringBuilder();
        // The optimizer text is copied verbatim ahead of the summary. A null string is appended as
        // "null".
        report.append(optimizerReport);
        report.append("\n");

        report.append("--- Circuit Summary ---\n");
        // The count is read from the circuit that was passed in. The label only holds if the
        // caller passes the circuit after optimization.
        report.append("Total components after optimization: ").append(circuit.size()).append("\n");

        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, report.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Exports all available data (circuit JSON, diagnostics report, simulation log)
     * to a group of files in the given directory.
     */
    public void exportAll(Circuit circuit, Path directory) throws IOException {
        // Creating the directory up front lets the simulation log be written without its own
        // parent check. The nested exports repeat the check, which does no harm because
        // createDirectories accepts an existing directory.
        Files.createDirectories(directory);

        // Circuit JSON
        exportJson(circuit, directory.resolve("circuit.json"));

        // Diagnostics report
        exportReport(circuit, directory.resolve("report.txt"));

        // Simulation log
        TickSimulator sim = new TickSimulator();
        // buildCircuit runs before any tick so the simulator has the circuit loaded. The 50 ticks
        // then run back to back with nothing recorded in between, so only the final state is
        // reported.
        sim.buildCircuit(circuit);
        for (int t = 0; t < 50; t++) {
            sim.tick();
        }
        StringBuilder simReport = new StringBuilder();
        simReport.append("========================================\n");
        simReport.append("    SIMULATION RESULTS\n");
        simReport.append("========================================\n\n");
        // This 50 is a separate literal from the loop bound above. Change both together.
        simReport.append("Ticks simulated: ").append(50).append("\n\n");
        simReport.append("Final Power State:\n");
        for (Component comp : circuit.getComponents().values()) {
            // Emits one line per component, in the order getComponents() iterates. Power is read
            // from the simulator, not from the component's own powerLevel field that circuit.json
            // uses.
            int power = sim.getPowerLevel(comp.id());
            simReport.append(String.format("  %s: %d\n", comp.id(), power));
        }
        Files.writeString(directory.resolve("simulation.txt"), simReport.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * A null string becomes empty, so a null id is written as "id": "". Backslashes are doubled
     * first; done after the quote step, the \ added before a quote would be doubled too and the
     * quote would end the string. For example, a"b becomes a\"b.
     */
    private String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
