/*
 * Boots a core for each test, loads and enables the redstone module, and builds small circuits
 * with its fluent builder. Built circuits either go to the module's analysis, bug, pattern,
 * optimization and visualization methods, or are installed in its simulator with buildCircuit and
 * advanced one game tick per module.tick. idAt finds components by block position, and power
 * levels are read by those ids from the circuit the simulator holds.
 */
package com.mivetix.modules.redstone;

import com.mivetix.api.module.ModuleState;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.redstone.ai.AiReasoner;
import com.mivetix.modules.redstone.analyzer.ClockDetector;
import com.mivetix.modules.redstone.analyzer.FarmEfficiencyAnalyzer;
import com.mivetix.modules.redstone.analyzer.LoopDetector;
import com.mivetix.modules.redstone.bug.BugDetector;
import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;
import com.mivetix.modules.redstone.graph.CircuitGraph;
import com.mivetix.modules.redstone.scan.WorldScanner;
import com.mivetix.modules.redstone.simulator.TickSimulator;
import com.mivetix.modules.redstone.visual.VisualizationEngine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RedstoneModuleTest {

    @TempDir
    Path tempDir;

    private MiveTix core;
    private RedstoneModule module;

    @BeforeEach
    void loadAndEnable() {
        // Set before bootstrap so the core's config stays in the temporary folder.
        System.setProperty("hero.client.config.dir", tempDir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new RedstoneModule();
        core.services().require(ModuleLoader.class).load(module);
        var container = core.moduleManager().get("hero:redstone").orElseThrow();
        container.enable();
        assertEquals(ModuleState.ENABLED, container.state());
    }

    @AfterEach
    void shutdown() {
        core.shutdown();
    }

    /** Lever, two wires, a two-tick repeater facing south, a wire and then the output at z=5. */
    private Circuit line(boolean leverOn, boolean lamp) {
        // The repeater faces south, the way the signal travels from the lever at z=0; lamp picks
        // either a lamp or a retracted south-facing piston as the end block.
        var builder = module.newBuilder().lever(0, 0, 0, leverOn).wire(0, 0, 1).wire(0, 0, 2)
                .repeater(0, 0, 3, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_2).wire(0, 0, 4);
        return (lamp ? builder.redstoneLamp(0, 0, 5) : builder.piston(0, 0, 5, Component.Direction.SOUTH, false)).build();
    }

    /** A torch whose output runs through three wires back into the block above it. */
    private Circuit torchClock() {
        return module.newBuilder().torch(0, 0, 0).wire(0, 1, 0).wire(1, 1, 0).wire(1, 0, 0).build();
    }

    /**
     * Looks up the component at a block position and returns its id, which the tests use for power
     * levels and timing.
     */
    private static String idAt(Circuit circuit, int x, int y, int z) {
        return circuit.get(x, y, z).id();
    }

    @Test
    void ticksCarryALeverThroughWiresAndARepeaterToAPiston() {
        TickSimulator sim = module.simulator();
        sim.buildCircuit(line(false, false));
        // Ids and state come from the circuit the simulator holds after buildCircuit, not from the
        // one that was built.
        Circuit live = sim.getCircuit();
        sim.setLeverState(live.getLevers().get(0).id(), true);

        module.tick();
        // The lever gives the first wire 15 and each further wire one less, so z=2 reads 14; the
        // 2-tick repeater is still at 0 after one tick.
        assertEquals(15, sim.getPowerLevel(idAt(live, 0, 0, 1)));
        assertEquals(14, sim.getPowerLevel(idAt(live, 0, 0, 2)));
        assertEquals(0, sim.getPowerLevel(idAt(live, 0, 0, 3)), "the repeater waits out its delay");
        for (int i = 0; i < 3; i++) module.tick();
        // Three more ticks let the repeater fire, sending a fresh 15 into the last wire, and the
        // piston extends.
        assertEquals(15, sim.getPowerLevel(idAt(live, 0, 0, 4)));
        assertTrue(live.getPistons().get(0).extended());

        sim.setLeverState(live.getLevers().get(0).id(), false);
        // Four ticks after the lever is switched off, the repeater is at 0 and the piston has
        // retracted.
        for (int i = 0; i < 4; i++) module.tick();
        assertEquals(0, sim.getPowerLevel(idAt(live, 0, 0, 3)), "the repeater's own output does not hold it on");
        assertFalse(live.getPistons().get(0).extended());
    }

    @Test
    void aLitLampDoesNotKeepItsNeighbourLit() {
        TickSimulator sim = module.simulator();
        // The lever and wire feed only the first lamp; the second lamp touches the first lamp but
        // not the wire.
        sim.buildCircuit(module.newBuilder().lever(0, 0, 0, true).wire(0, 0, 1)
                .redstoneLamp(1, 0, 1).redstoneLamp(2, 0, 1).build());
        Circuit live = sim.getCircuit();
        module.tick();
        sim.setLeverState(live.getLevers().get(0).id(), false);
        for (int i = 0; i < 3; i++) module.tick();
        // Three ticks after the lever goes off, the first lamp is dark, so its lit neighbour did
        // not keep it powered.
        assertEquals(0, sim.getPowerLevel(idAt(live, 1, 0, 1)));
    }

    @Test
    void repeatersSideBySideFacingTheSameWayDoNotLockEachOther() {
        TickSimulator sim = module.simulator();
        // Each repeater has its own lever behind it, and they sit side by side at x=0 and x=1,
        // both facing south.
        sim.buildCircuit(module.newBuilder().lever(0, 0, 0, true).lever(1, 0, 0, true)
                .repeater(0, 0, 1, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_1)
                .repeater(1, 0, 1, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_1).build());
        for (int i = 0; i < 4; i++) module.tick();
        // After four ticks both repeaters must be at 15 and unlocked.
        assertTrue(sim.getCircuit().getRepeaters().stream().allMatch(r -> r.powerLevel() == 15 && !r.locked()));
    }

    @Test
    void aComparatorReadsItsRearInputFromTheCellBehindOnly() {
        TickSimulator sim = module.simulator();
        // The comparator faces south, so its rear is the empty cell at (0, 0, 0); the lever sits
        // at its east side.
        sim.buildCircuit(module.newBuilder().comparator(0, 0, 1, Component.Direction.SOUTH, Component.CompareMode.COMPARE)
                .lever(1, 0, 1, true).build());
        for (int i = 0; i < 4; i++) module.tick();
        assertEquals(0, sim.getPowerLevel(idAt(sim.getCircuit(), 0, 0, 1)), "a lit lever at the side is no rear input");
    }

    @Test
    void wiresAreAnalysedForPowerAndPropagationTime() {
        Circuit circuit = line(true, true);
        var analysis = module.analyze(circuit);

        // Static analysis matches the simulator: 14 at the second wire, one tick to reach the
        // first wire and four ticks to reach the lamp at z=5.
        assertEquals(14, analysis.getMaxPowerAt(idAt(circuit, 0, 0, 2)));
        assertEquals(1, analysis.getPropagationTime(idAt(circuit, 0, 0, 1)));
        assertEquals(4, analysis.getPropagationTime(idAt(circuit, 0, 0, 5)));
    }

    @Test
    void clocksLoopsAndBugsAreFoundOnlyWhereTheyAre() {
        Circuit clock = torchClock();
        var clocks = module.findClocks(clock);
        assertEquals(1, clocks.size());
        assertEquals(ClockDetector.Clock.ClockType.TORCH_LOOP, clocks.get(0).type());
        // A single torch loop is expected to have a period of 4 ticks and to count as one loop and
        // as a feedback bug.
        assertEquals(4, clocks.get(0).period());
        assertEquals(1, module.detectLoops(clock).size());
        assertTrue(module.detectBugs(clock).stream().anyMatch(b -> b.type() == BugDetector.BugType.FEEDBACK_LOOP));

        Circuit line = line(true, true);
        // The straight line has no clock, no loop and no feedback bug.
        assertTrue(module.findClocks(line).isEmpty());
        assertTrue(module.detectLoops(line).isEmpty(), "a wire and its neighbour are one connection, not a loop");
        assertTrue(module.detectBugs(line).stream().noneMatch(b -> b.type() == BugDetector.BugType.FEEDBACK_LOOP));

        // fullAnalysis bundles the bug search into a report whose summary begins with "Circuit: ".
        var report = module.fullAnalysis(clock);
        assertFalse(report.bugs().isEmpty());
        assertTrue(report.toSummary().startsWith("Circuit: "));
    }

    @Test
    void aSixTickClockIsTimedAndItsLoopsOscillate() {
        // Torch, a wire above it, an east-facing 1-tick repeater, then three wires back down and
        // round; the expected period is 6 ticks, two more than the plain torch loop.
        Circuit clock = module.newBuilder().torch(0, 0, 0).wire(0, 1, 0)
                .repeater(-1, 1, 0, Component.Direction.EAST, Component.RepeaterDelay.DELAY_1)
                .wire(-1, 0, 0).wire(-2, 0, 0).wire(-2, 1, 0).build();
        assertEquals(6, module.findClocks(clock).get(0).period());
        // The loops are expected to oscillate, so none of them is STABLE_LOOP.
        assertTrue(module.detectLoops(clock).stream().noneMatch(l -> l.type() == LoopDetector.Loop.LoopType.STABLE_LOOP));
    }

    @Test
    void poweredRepeatersWithMismatchedDelaysAreATimingError() {
        // Both repeaters lie on one powered line with delays 1 and 2; exactly one TIMING_ERROR is
        // expected, naming the two delays in either order.
        Circuit circuit = module.newBuilder().lever(0, 0, 0, true).wire(0, 0, 1)
                .repeater(0, 0, 2, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_1).wire(0, 0, 3)
                .repeater(0, 0, 4, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_2).wire(0, 0, 5).build();
        var timing = module.fullAnalysis(circuit).bugs().stream()
                .filter(b -> b.type() == BugDetector.BugType.TIMING_ERROR).toList();
        assertEquals(1, timing.size());
        String text = timing.get(0).description();
        assertTrue(text.contains("(1 vs 2)") || text.contains("(2 vs 1)"), text);
    }

    @Test
    void aRingWithARepeaterAnywhereOnItIsNoFeedbackLoop() {
        // Eight cells round a 3×3 square in the xz-plane; each pass puts the east-facing repeater
        // at a different cell, and no pass may report a feedback loop.
        int[][] ring = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}};
        for (int r = 0; r < ring.length; r++) {
            var builder = module.newBuilder();
            for (int i = 0; i < ring.length; i++) {
                if (i == r) builder.repeater(ring[i][0], 0, ring[i][1], Component.Direction.EAST, Component.RepeaterDelay.DELAY_1);
                else builder.wire(ring[i][0], 0, ring[i][1]);
            }
            assertTrue(module.detectBugs(builder.build()).stream()
                    .noneMatch(b -> b.type() == BugDetector.BugType.FEEDBACK_LOOP), "repeater at " + r);
        }
    }

    @Test
    void aPressurePlateCountsAsAPowerSource() {
        // A stone plate followed by eleven wires, from z=1 to z=11; no OVERLOAD bug may be
        // reported for this chain.
        var builder = module.newBuilder().pressurePlate(0, 0, 0, Component.PressurePlateType.STONE);
        for (int z = 1; z <= 11; z++) builder.wire(0, 0, z);
        assertTrue(module.detectBugs(builder.build()).stream().noneMatch(b -> b.type() == BugDetector.BugType.OVERLOAD));
    }

    @Test
    void aDependencyGraphHasOneEdgePerLink() {
        // Lever, wire, 1-tick repeater, lamp: the lamp's only link comes from the repeater, so it
        // has in-degree 1 and one fan-in node.
        Circuit circuit = module.newBuilder().lever(0, 0, 0, true).wire(0, 0, 1)
                .repeater(0, 0, 2, Component.Direction.SOUTH, Component.RepeaterDelay.DELAY_1).redstoneLamp(0, 0, 3).build();
        CircuitGraph graph = CircuitGraph.buildFromCircuit(circuit);
        var lamp = graph.getNode(idAt(circuit, 0, 0, 3)).orElseThrow();
        assertEquals(1, lamp.inDegree());
        assertEquals(1, graph.getFanIn(lamp).size());
        String dot = module.visualizationEngine().generateDependencyGraph(graph);
        // split with limit -1 keeps trailing empty pieces, so the number of " -> " arrows is the
        // piece count minus one and must equal the edge count.
        assertEquals(graph.getTotalEdges(), dot.split(" -> ", -1).length - 1);
    }

    @Test
    void anOrGateJoinsTwoInputs() {
        // One lever on a straight line to a lamp is not an OR gate.
        Circuit one = module.newBuilder().lever(0, 0, 0, true).wire(0, 0, 1).wire(0, 0, 2).wire(0, 0, 3)
                .wire(0, 0, 4).redstoneLamp(0, 0, 5).build();
        assertFalse(module.analyzeCircuit(one).contains("OR gate"));
        // Two lines, one lever on and one off, meet at the lamp at (1, 0, 2) between their ends,
        // and the description must name an OR gate.
        Circuit two = module.newBuilder().lever(0, 0, 0, true).wire(0, 0, 1).wire(0, 0, 2)
                .lever(2, 0, 0, false).wire(2, 0, 1).wire(2, 0, 2).redstoneLamp(1, 0, 2).build();
        assertTrue(module.analyzeCircuit(two).contains("an OR gate"));
    }

    @Test
    void theMostSpecificPatternGivesTheType() {
        // Two levers each feeding a torch, with the torches joined by wire to a lamp, is expected
        // to read as AND_GATE; two torches on a loop of wires is expected to read as CLOCK.
        Circuit and = module.newBuilder().lever(0, 0, 0, true).lever(2, 0, 0, true).torch(0, 0, 1).torch(2, 0, 1)
                .wire(1, 0, 1).wire(1, 0, 2).redstoneLamp(1, 0, 3).build();
        assertEquals(AiReasoner.CircuitType.AND_GATE, module.circuitPatternMatcher().detectType(and));
        Circuit clock = module.newBuilder().torch(0, 0, 0).wire(1, 0, 0).torch(2, 0, 0)
                .wire(2, 0, 1).wire(1, 0, 1).wire(0, 0, 1).build();
        assertEquals(AiReasoner.CircuitType.CLOCK, module.circuitPatternMatcher().detectType(clock));
    }

    @Test
    void aCircuitIsOptimizedExplainedAndItsFarmMeasured() {
        // A lever with two wires, plus a repeater at (5, 0, 5) that nothing feeds; optimizing
        // keeps the three linked parts and drops the repeater.
        Circuit messy = module.newBuilder().lever(0, 0, 0, true).wire(0, 0, 1).wire(0, 0, 2)
                .repeater(5, 0, 5, Component.Direction.EAST, Component.RepeaterDelay.DELAY_1).build();
        Circuit tidy = module.optimizeCircuit(messy);
        assertEquals(3, tidy.size());
        assertTrue(tidy.getRepeaters().isEmpty(), "the repeater with nothing behind it goes");

        // The description of the torch clock mentions a NOT gate.
        assertTrue(module.analyzeCircuit(torchClock()).contains("NOT gate"));

        // The torch clock with two pistons next to its wires and an unconnected observer at (5, 0,
        // 5) is expected to be classed as a plant farm.
        Circuit farm = module.newBuilder().torch(0, 0, 0).wire(0, 1, 0).wire(1, 1, 0).wire(1, 0, 0)
                .piston(2, 0, 0, Component.Direction.EAST, false).piston(1, 0, 1, Component.Direction.SOUTH, true)
                .observer(5, 0, 5, Component.Direction.UP).build();
        var report = module.farmEfficiencyAnalyzer().analyzeFarm(farm);
        assertEquals(FarmEfficiencyAnalyzer.FarmType.PLANT_FARM, report.type());
        assertTrue(report.outputRate() > 0, "the clock keeps firing the pistons");
    }

    @Test
    void aCircuitIsScannedFromABlockProvider() {
        // Blocks are keyed by "x,y,z", every other position reads as air, and only the lever at
        // x=0, z=0 has a powered state.
        Map<String, String> world = Map.of("0,64,0", "lever", "0,64,1", "redstone_wire",
                "0,64,2", "redstone_wire", "0,64,3", "redstone_lamp", "9,64,9", "stone");
        WorldScanner.BlockProvider provider = new WorldScanner.BlockProvider() {
            public String getBlockId(int x, int y, int z) { return world.getOrDefault(x + "," + y + "," + z, "air"); }
            public String getBlockState(int x, int y, int z) { return x == 0 && z == 0 ? "powered=true" : ""; }
        };

        // Scanning with range 4 yields four components, the lever, two wires and the lamp; the
        // stone at (9, 64, 9) is not among them.
        Circuit scanned = module.scanCircuit(provider, 4);

        assertEquals(4, scanned.size());
        module.simulator().buildCircuit(scanned);
        module.simulator().tick(2);
        // After two ticks the lamp at z=3 is expected at 14, the same level the second wire
        // reaches in the line test.
        assertEquals(14, module.simulator().getPowerLevel(idAt(scanned, 0, 64, 3)));
    }

    @Test
    void aCircuitIsVisualizedAndItsDiagnosticsExported() throws Exception {
        Circuit circuit = line(true, true);
        VisualizationEngine.TimingDiagram diagram = module.visualizeCircuit(circuit);
        // The timing diagram covers 100 ticks; the lamp at z=5 is off at tick 2 and on by tick 10,
        // after the wires and the 2-tick repeater.
        assertEquals(100, diagram.ticks());
        assertFalse(diagram.isActive("REDSTONE_LAMP@0,0,5", 2));
        assertTrue(diagram.isActive("REDSTONE_LAMP@0,0,5", 10));

        Path out = tempDir.resolve("diagnostics");
        // Export writes three files to the folder: circuit.json with the component ids,
        // simulation.txt with "id: power" lines, and report.txt.
        module.exportDiagnostics(circuit, out);
        assertTrue(Files.readString(out.resolve("circuit.json")).contains(idAt(circuit, 0, 0, 3)));
        assertTrue(Files.readString(out.resolve("simulation.txt")).contains(idAt(circuit, 0, 0, 5) + ": 15"));
        assertTrue(Files.exists(out.resolve("report.txt")));
    }
}
