/*
 * Owns one simulator and a set of redstone circuit tools, and exposes them through accessors and
 * thin delegating methods. onConfig keeps the config and fills in missing defaults. onEnable
 * builds every tool, passing the single simulator to the wire, clock and loop analyzers, and
 * onDisable drops them all. tick advances the simulator while it holds a circuit, up to a
 * configured cap. fullAnalysis runs every analysis on one circuit and bundles the results into
 * FullReport.
 */
package com.mivetix.modules.redstone;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.modules.redstone.ai.AiReasoner;
import com.mivetix.modules.redstone.analyzer.ClockDetector;
import com.mivetix.modules.redstone.analyzer.FarmEfficiencyAnalyzer;
import com.mivetix.modules.redstone.analyzer.LoopDetector;
import com.mivetix.modules.redstone.analyzer.WireAnalyzer;
import com.mivetix.modules.redstone.bug.BugDetector;
import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.export.DiagnosticsExporter;
import com.mivetix.modules.redstone.graph.CircuitGraph;
import com.mivetix.modules.redstone.optimizer.CircuitOptimizer;
import com.mivetix.modules.redstone.scan.CircuitPatternMatcher;
import com.mivetix.modules.redstone.scan.WorldScanner;
import com.mivetix.modules.redstone.simulator.CircuitBuilder;
import com.mivetix.modules.redstone.simulator.TickSimulator;
import com.mivetix.modules.redstone.visual.VisualizationEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Every tool field is null before onEnable and after onDisable, and the delegating methods use the
 * fields without checks, so callers must enable the module first.
 */
public class RedstoneModule implements HeroModule {

    /**
     * This one instance is what tick() advances and what fullAnalysis hands to the timing check,
     * and the same instance is given to three analyzers in onEnable.
     */
    private TickSimulator simulator;
    private WireAnalyzer wireAnalyzer;
    private ClockDetector clockDetector;
    private LoopDetector loopDetector;
    private WorldScanner worldScanner;
    private CircuitGraph circuitGraph;
    private AiReasoner aiReasoner;
    private BugDetector bugDetector;
    private CircuitOptimizer circuitOptimizer;
    private VisualizationEngine visualizationEngine;
    private DiagnosticsExporter diagnosticsExporter;
    private CircuitPatternMatcher circuitPatternMatcher;
    private FarmEfficiencyAnalyzer farmEfficiencyAnalyzer;
    /**
     * Stays null until onConfig runs; tick() and visualizeCircuit then fall back to the same
     * literal defaults that onConfig writes.
     */
    private Config config;

    @Override
    public String id() { return "hero:redstone"; }

    @Override
    public String name() { return "Redstone Studio"; }

    @Override
    public String version() { return "2.0.0"; }

    @Override
    public ModuleCategory category() { return ModuleCategory.REDSTONE; }

    @Override
    public String description() { return "Complete redstone engineering suite: simulator, analyzer, bug detector, optimizer, AI reasoner, visualizer, and diagnostics exporter"; }

    @Override
    public void onConfig(Config config) {
        this.config = config;
        // Each setting keeps any value already in the config; missing ones get their default.
        config.set("maxSimTicks", config.getInt("maxSimTicks", 2000));
        config.set("animateSignalFlow", config.getBoolean("animateSignalFlow", true));
        config.set("showDelays", config.getBoolean("showDelays", true));
        config.set("detectClocks", config.getBoolean("detectClocks", true));
        config.set("detectLoops", config.getBoolean("detectLoops", true));
        // tick() only acts on the value "FAST"; any other string, including REALTIME, gives
        // single-tick steps.
        config.set("simulatorMode", config.getString("simulatorMode", "REALTIME"));
        config.set("scanRange", config.getInt("scanRange", 64));
        config.set("autoDetectBugs", config.getBoolean("autoDetectBugs", true));
        config.set("generateVisualizations", config.getBoolean("generateVisualizations", true));
        config.set("exportFormat", config.getString("exportFormat", "json"));
        // Read by visualizeCircuit as the length of the timing diagram; it is separate from
        // maxSimTicks, which caps the live tick() loop.
        config.set("simulationTicks", config.getInt("simulationTicks", 100));
        config.set("patternMatching", config.getBoolean("patternMatching", true));
        config.set("farmAnalysis", config.getBoolean("farmAnalysis", true));
    }

    @Override
    public void onEnable() {
        simulator = new TickSimulator();
        // These three analyzers receive the same simulator that tick() drives, not copies made per
        // analyzer.
        wireAnalyzer = new WireAnalyzer(simulator);
        clockDetector = new ClockDetector(simulator);
        loopDetector = new LoopDetector(simulator);
        worldScanner = new WorldScanner();
        circuitGraph = new CircuitGraph();
        aiReasoner = new AiReasoner();
        bugDetector = new BugDetector();
        circuitOptimizer = new CircuitOptimizer();
        visualizationEngine = new VisualizationEngine();
        diagnosticsExporter = new DiagnosticsExporter();
        circuitPatternMatcher = new CircuitPatternMatcher();
        farmEfficiencyAnalyzer = new FarmEfficiencyAnalyzer();
    }

    @Override
    public void onDisable() {
        // After this, tick() does nothing because of its null check, and the accessors return null
        // until onEnable runs again.
        simulator = null;
        wireAnalyzer = null;
        clockDetector = null;
        loopDetector = null;
        worldScanner = null;
        circuitGraph = null;
        aiReasoner = null;
        bugDetector = null;
        circuitOptimizer = null;
        visualizationEngine = null;
        diagnosticsExporter = null;
        circuitPatternMatcher = null;
        farmEfficiencyAnalyzer = null;
    }

    @Override
    public void tick() {
        // Nothing is simulated until a circuit has been given to the simulator, so an enabled
        // module with no circuit costs nothing per tick.
        if (simulator != null && simulator.getCircuit() != null) {
            // Settings are read again on every tick, so a config change takes effect on the next
            // tick.
            int maxTicks = config != null ? config.getInt("maxSimTicks", 2000) : 2000;
            // The cap is checked before stepping, so a FAST step is never shortened: with a cap of
            // 2000 and a count of 1995, tick(10) still runs.
            if (simulator.getTickCount() < maxTicks) {
                String mode = config != null ? config.getString("simulatorMode", "REALTIME") : "REALTIME";
                // Calling equals on the literal means a null mode counts as single-step.
                int step = "FAST".equals(mode) ? 10 : 1;
                simulator.tick(step);
            }
        }
    }

    /**
     * Each accessor returns the live field, which is null when the module is not enabled.
     */
    public TickSimulator simulator() { return simulator; }
    public WireAnalyzer wireAnalyzer() { return wireAnalyzer; }
    public ClockDetector clockDetector() { return clockDetector; }
    public LoopDetector loopDetector() { return loopDetector; }
    public WorldScanner worldScanner() { return worldScanner; }

    public AiReasoner aiReasoner() { return aiReasoner; }
    public BugDetector bugDetector() { return bugDetector; }
    public CircuitOptimizer circuitOptimizer() { return circuitOptimizer; }
    public VisualizationEngine visualizationEngine() { return visualizationEngine; }
    public DiagnosticsExporter diagnosticsExporter() { return diagnosticsExporter; }
    public CircuitPatternMatcher circuitPatternMatcher() { return circuitPatternMatcher; }
    public FarmEfficiencyAnalyzer farmEfficiencyAnalyzer() { return farmEfficiencyAnalyzer; }

    /**
     * Returns a fresh builder on each call and touches no module state, so it works even before
     * onEnable.
     */
    public CircuitBuilder newBuilder() { return CircuitBuilder.create(); }

    public WireAnalyzer.WireAnalysis analyze(Circuit circuit) {
        return wireAnalyzer.analyze(circuit);
    }

    public List<ClockDetector.Clock> findClocks(Circuit circuit) {
        return clockDetector.findClocks(circuit);
    }

    public List<LoopDetector.Loop> detectLoops(Circuit circuit) {
        return loopDetector.detectLoops(circuit);
    }

    /**
     * Only the horizontal extent depends on range; the vertical span is always -64 to 320. For
     * example, range 16 scans x and z from -16 to 16. The scanRange setting is not read here, so
     * callers pass it in themselves.
     */
    public Circuit scanCircuit(WorldScanner.BlockProvider provider, int range) {
        return worldScanner.scan(provider, -range, -64, -range, range, 320, range);
    }

    // ========== AI Reasoning ==========

    public String analyzeCircuit(Circuit circuit) {
        return aiReasoner.explain(circuit);
    }

    public Circuit optimizeCircuit(Circuit circuit) {
        return circuitOptimizer.optimize(circuit);
    }

    // ========== Bug Detection ==========

    public List<BugDetector.BugReport> detectBugs(Circuit circuit) {
        return bugDetector.detect(circuit);
    }

    // ========== Visualization ==========

    public VisualizationEngine.TimingDiagram visualizeCircuit(Circuit circuit) {
        // With no config, the diagram covers 100 ticks, matching the default that onConfig writes.
        int ticks = config != null ? config.getInt("simulationTicks", 100) : 100;
        return visualizationEngine.generateTimingDiagram(circuit, ticks);
    }

    // ========== Diagnostics Export ==========

    public void exportDiagnostics(Circuit circuit, Path path) throws IOException {
        diagnosticsExporter.exportAll(circuit, path);
    }

    // ========== FULL ANALYSIS ==========

    public FullReport fullAnalysis(Circuit circuit) {
        // Each analysis gets the same circuit object; the diagram goes through visualizeCircuit so
        // it uses the configured simulationTicks.
        String explanation = aiReasoner.explain(circuit);
        List<BugDetector.BugReport> bugs = new ArrayList<>(bugDetector.detect(circuit));
        // Only this check is handed the module's shared simulator; the other analyses get just the
        // circuit.
        List<BugDetector.BugReport> timingBugs = bugDetector.detectTimingErrors(circuit, simulator);
        String optimizerReport = circuitOptimizer.getOptimizationReport(circuit);
        VisualizationEngine.TimingDiagram diagram = visualizeCircuit(circuit);
        AiReasoner.CircuitType circuitType = circuitPatternMatcher.detectType(circuit);
        FarmEfficiencyAnalyzer.FarmReport farmReport = farmEfficiencyAnalyzer.analyzeFarm(circuit);

        // Timing bugs are appended after the structural ones, in a copy of detect()'s read-only
        // list.
        bugs.addAll(timingBugs);
        // The bug list has structural bugs first and timing bugs after, so the indexes of the
        // structural ones match detect()'s order.
        return new FullReport(explanation, bugs, optimizerReport, diagram, circuitType, farmReport);
    }

    public record FullReport(
        String explanation,
        List<BugDetector.BugReport> bugs,
        String optimizationReport,
        VisualizationEngine.TimingDiagram timingDiagram,
        AiReasoner.CircuitType circuitType,
        FarmEfficiencyAnalyzer.FarmReport farmReport
    ) {
        /**
         * Produces a single line such as "Circuit: T | Bugs: 3 | Farm: F 85%"; the efficiency
         * value is printed as it is, followed by a percent sign, and farmReport must not be null.
         */
        public String toSummary() {
            return "Circuit: " + circuitType + " | Bugs: " + bugs.size() + " | Farm: " + farmReport.type() + " "
                + farmReport.efficiency() + "%";
        }
    }

    /**
     * Lays out a lever at the origin, a wire run along z=1 from x=0 to x=4, a south-facing
     * one-tick repeater at x=5, and a return wire along z=2 from x=5 back to x=0.
     */
    public Circuit buildDefaultClock() {
        return CircuitBuilder.create()
            .lever(0, 0, 0)
            .wire(0, 0, 1).wire(1, 0, 1).wire(2, 0, 1).wire(3, 0, 1).wire(4, 0, 1)
            .repeater(5, 0, 1, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_1)
            .wire(5, 0, 2).wire(4, 0, 2).wire(3, 0, 2).wire(2, 0, 2).wire(1, 0, 2).wire(0, 0, 2)
            .build();
    }

    /**
     * Here the lever takes an extra true argument, unlike the clock. Its three-wire run feeds a
     * south-facing comparator in COMPARE mode at (3,0,1), which drives two wires and then a lamp
     * at (3,0,4).
     */
    public Circuit buildDefaultComparatorCircuit() {
        return CircuitBuilder.create()
            .lever(0, 0, 0, true)
            .wire(0, 0, 1).wire(1, 0, 1).wire(2, 0, 1)
            .comparator(3, 0, 1, Component.Direction.SOUTH, Component.CompareMode.COMPARE)
            .wire(3, 0, 2).wire(3, 0, 3)
            .redstoneLamp(3, 0, 4)
            .build();
    }
}
