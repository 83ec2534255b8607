/*
 * Walks one circuit through the redstone engineer services: creation, validation, an update that
 * adds components and keeps history, a tick simulation, optimisation suggestions, and JSON and
 * text exports. The last export per circuit is remembered. The second test checks that the
 * validator reports every broken rule at once rather than stopping at the first.
 */
package com.mivetix.core.airedstone;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RedstoneEngineerManagerTest {

    @TempDir
    Path configDir;

    @Test
    void engineerValidatesSimulatesOptimizesAndExportsACircuit() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            RedstoneEngineerManager engineer = core.services().require(RedstoneEngineerManager.class);
            CircuitValidator validator = core.services().require(CircuitValidator.class);
            CircuitManager circuits = engineer.circuitManager();
            // The name contains quotes so the JSON export below has to escape them.
            CircuitManager.Circuit empty = circuits.createCircuit("Door \"A\"", "piston_door", 12, 11);
            // A freshly created circuit has no components and fails with exactly this single
            // error.
            assertEquals(List.of("Circuit must have at least one component"), validator.validate(empty).errors());

            CircuitManager.Circuit door = circuits.updateCircuit(empty.id(), new CircuitManager.Circuit(empty.id(),
                    empty.name(), empty.type(), 12, 11, List.of("lever", "repeater", "piston"), 24, empty.createdAt()));
            assertTrue(validator.validate(door).valid());
            // History holds one entry for the creation and one for the update.
            assertEquals(2, circuits.history(door.id()).size());

            // With 26 ticks and a delay of 24, index 23 is still unpowered and index 24 is the
            // first powered tick; the ticks played are kept per circuit id.
            SimulationManager.SimulationResult run = engineer.simulationManager().simulate(door, 26);
            assertEquals(26, run.timeline().size());
            assertEquals(false, run.timeline().get(1).state().get("tick_1"));
            assertEquals(List.of(false, true), List.of(run.timeline().get(23).state().get("powered"),
                    run.timeline().get(24).state().get("powered")), "powered after the 24-tick delay");
            assertEquals(26, engineer.simulationManager().getState(door.id()).ticksPlayed());

            Optimizer.OptimizationResult tips = engineer.optimizer().optimize(door);
            // Three suggestions are expected, and the first one mentions the 24-tick delay.
            assertEquals(3, tips.suggestionCount());
            assertTrue(tips.suggestions().get(0).contains("24"));

            BlueprintExporter.ExportedBlueprint json = engineer.blueprintExporter().exportJson(door);
            // The JSON holds only id, name and type, with the name's quotes escaped as
            // backslash-quote.
            assertEquals("{\"id\":\"" + door.id() + "\",\"name\":\"Door \\\"A\\\"\",\"type\":\"piston_door\"}",
                    json.data());
            assertEquals("LITEMATICA:" + door.id() + ":12x11",
                    engineer.blueprintExporter().exportLitematica(door).data());
            // getExport returns the most recent export for the circuit, which here is the second
            // one.
            assertEquals("litematica", engineer.blueprintExporter().getExport(door.id()).format());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void validatorReportsEveryBrokenRule() {
        // The record breaks several rules at once, with a blank name, a zero size, no components
        // and a negative delay, and the test expects four errors.
        CircuitManager.Circuit bad = new CircuitManager.Circuit("c", " ", "x", 0, 3, List.of(), -1, 0L);
        assertEquals(4, new CircuitValidator().validate(bad).errors().size());
    }
}
