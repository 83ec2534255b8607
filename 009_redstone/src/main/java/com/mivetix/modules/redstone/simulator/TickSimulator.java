package com.mivetix.modules.redstone.simulator;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tick-based redstone simulator.
 * <p>
 * Each tick runs these phases in order:
 * <ol>
 *   <li>Button and observer updates</li>
 *   <li>Repeater/comparator/torch state update</li>
 *   <li>Redstone wire power recalculation</li>
 *   <li>Piston/solid component updates</li>
 * </ol>
 * <p>
 * Supports:
 * <ul>
 *   <li>Repeater delay and locking</li>
 *   <li>Comparator compare/subtract modes with tick delay</li>
 *   <li>Torch state changes with a 1-tick delay</li>
 *   <li>Observer pulse timing</li>
 * </ul>
 */
public class TickSimulator {

    private Circuit circuit;
    private long tickCount;

    // State snapshots for history tracking
    private final Map<Long, Map<String, Integer>> stateHistory;
    private final int maxHistorySize;

    // Delayed state tracking for repeaters/comparators/torches
    private final Map<String, Integer> repeaterDelayTimers;
    private final Map<String, Integer> repeaterPendingSignal;
    private final Map<String, Integer> comparatorDelayTimers;
    private final Map<String, Integer> comparatorPendingSignal;
    private final Map<String, Integer> torchDelayTimers;
    private final Map<String, Boolean> torchPendingState;
    /**
     * Holds the last input seen per observer, so a change is detected against it. Entries stay
     * until reset.
     */
    private final Map<String, Integer> observerPreviousInput;
    private final Map<String, Integer> observerPulseTimer;

    public TickSimulator() {
        this.tickCount = 0;
        this.stateHistory = new LinkedHashMap<>();
        this.repeaterDelayTimers = new HashMap<>();
        this.repeaterPendingSignal = new HashMap<>();
        this.comparatorDelayTimers = new HashMap<>();
        this.comparatorPendingSignal = new HashMap<>();
        this.torchDelayTimers = new HashMap<>();
        this.torchPendingState = new HashMap<>();
        this.observerPreviousInput = new HashMap<>();
        this.observerPulseTimer = new HashMap<>();
        // Counted in stored ticks: with 5000, the oldest tick kept is tickCount - 4999. Earlier
        // ticks return an empty map from getState.
        this.maxHistorySize = 5000;
    }

    /**
     * Build a circuit and prepare for simulation
     */
    public void buildCircuit(Circuit circuit) {
        // The simulator works on the result of snapshot() and resets, dropping every timer keyed
        // by the ids of a previous circuit.
        this.circuit = circuit.snapshot();
        reset();
    }

    /**
     * Advance one tick
     */
    public void tick() {
        // With no circuit or an empty one, only the counter moves and no state is saved.
        // getCurrentState then returns an empty map and getPowerLevel returns 0.
        if (circuit == null || circuit.isEmpty()) {
            tickCount++;
            return;
        }

        // Phase 1: Update buttons and observers
        processButtons();
        processObservers();

        // Phase 2: Update delayed components that depend on neighbor state
        processRepeaters();
        processComparators();
        processTorches();

        // Phase 3: Propagate redstone wire power (BFS-based)
        propagateWirePower();

        // Phase 4: Update output components (lamps, note blocks, etc.)
        processSolidComponents();

        // Incremented before saveState so the snapshot key equals getTickCount() and
        // getCurrentState finds it.
        tickCount++;

        // Phase 5: Save state snapshot under the new tick number
        saveState();

        pruneHistory();
    }

    /**
     * Advance multiple ticks
     */
    public void tick(int count) {
        // A count of zero or less does nothing.
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * Get the state at a specific tick
     * @return map of component id -> power level, or empty map if tick not in history
     */
    public Map<String, Integer> getState(long atTick) {
        Map<String, Integer> state = stateHistory.get(atTick);
        // Returns a read-only view, so callers cannot change stored history.
        return state != null ? Collections.unmodifiableMap(state) : Collections.emptyMap();
    }

    /**
     * Get the current state
     */
    public Map<String, Integer> getCurrentState() {
        return getState(tickCount);
    }

    /**
     * Get power level of a specific component at current tick
     */
    public int getPowerLevel(String componentId) {
        return getCurrentState().getOrDefault(componentId, 0);
    }

    /**
     * Toggle a lever
     */
    public void setLeverState(String leverId, boolean active) {
        // An unknown id or a different component type is ignored silently. The change shows in
        // getPowerLevel only after the next tick saves state.
        Component comp = circuit.get(leverId);
        if (comp instanceof Component.Lever lever) {
            circuit.updateComponent(lever.withState(active));
        }
    }

    /**
     * Press a button
     */
    public void pressButton(String buttonId) {
        Component comp = circuit.get(buttonId);
        if (comp instanceof Component.Button button) {
            circuit.updateComponent(button.press());
        }
    }

    /**
     * Set pressure plate state
     */
    public void setPressurePlateState(String plateId, boolean pressed) {
        Component comp = circuit.get(plateId);
        if (comp instanceof Component.PressurePlate plate) {
            circuit.updateComponent(plate.withPressed(pressed));
        }
    }

    /**
     * Reset simulation
     */
    public void reset() {
        tickCount = 0;
        stateHistory.clear();
        repeaterDelayTimers.clear();
        repeaterPendingSignal.clear();
        comparatorDelayTimers.clear();
        comparatorPendingSignal.clear();
        torchDelayTimers.clear();
        torchPendingState.clear();
        observerPreviousInput.clear();
        observerPulseTimer.clear();
        // Records tick 0 so the current state is readable before the first tick. This reads
        // circuit, so a circuit must be built first.
        saveState();
    }

    /**
     * Get tick count
     */
    public long getTickCount() {
        return tickCount;
    }

    /**
     * Get the current circuit
     */
    public Circuit getCircuit() {
        return circuit;
    }

    // ─── Button processing ─────────────────────────────────────────

    private void processButtons() {
        for (Component.Button button : circuit.getButtons()) {
            Component.Button ticked = button.tick();
            // An update is written only when tick() returns an unequal button, which relies on
            // Button equality.
            if (!ticked.equals(button)) {
                circuit.updateComponent(ticked);
            }
        }
    }

    // ─── Observer processing ───────────────────────────────────────

    private void processObservers() {
        for (Component.Observer observer : circuit.getObservers()) {
            String id = observer.id();
            int inputPower = getInputPower(observer);
            // Previous input defaults to 0, so an observer whose input is already powered fires
            // once on its first tick.
            int prevInput = observerPreviousInput.getOrDefault(id, 0);

            // Observer detects a change in its input power
            if (inputPower != prevInput) {
                // Pulse for 2 ticks
                observerPulseTimer.put(id, 2);
                observerPreviousInput.put(id, inputPower);
            }

            // A change seen on tick N sets 2, and 2 and then 1 are consumed on N and N+1. The
            // observer pulses for those two ticks and is off again on N+2.
            int pulseRemaining = observerPulseTimer.getOrDefault(id, 0);
            if (pulseRemaining > 0) {
                circuit.updateComponent(observer.withPulse(true));
                observerPulseTimer.put(id, pulseRemaining - 1);
            } else {
                circuit.updateComponent(observer.withPulse(false));
            }
        }
    }

    // ─── Repeater processing ───────────────────────────────────────

    private void processRepeaters() {
        for (Component.Repeater repeater : circuit.getRepeaters()) {
            String id = repeater.id();

            // Check lock status
            boolean isLocked = checkRepeaterLock(repeater);

            int delayTicks = repeater.delay().ticks();
            // -1 means idle. A key exists only while a change is pending, and the timer and
            // pending maps for a type are removed together.
            int timer = repeaterDelayTimers.getOrDefault(id, -1);
            int inputPower = getRearInputPower(repeater);
            boolean shouldOutput = inputPower > 0;

            // While locked, an idle repeater stays as it is. A running timer keeps counting only
            // when its pending level is 0 or equals the current output; otherwise it stays frozen.
            if (isLocked) {
                // Locked repeaters hold their output state; no new delay is started
                if (timer < 0) continue;
                // A pending signal that differs from the current output is held back
                int pending = repeaterPendingSignal.getOrDefault(id, 0);
                if (pending > 0 && pending != repeater.powerLevel()) {
                    continue;
                }
            } else if (shouldOutput) {
                if (timer < 0 && repeater.powerLevel() == 0) {
                    // Start delaying, unless the repeater is already on
                    repeaterDelayTimers.put(id, delayTicks);
                    // The pending level is always 15, whatever the input strength.
                    repeaterPendingSignal.put(id, 15);
                } else if (inputPower == 0) {
                    // Signal lost during delay, restart with an off signal
                    repeaterDelayTimers.put(id, delayTicks);
                    repeaterPendingSignal.put(id, 0);
                }
            } else {
                // Input lost
                if (timer < 0 && repeater.powerLevel() > 0) {
                    // Was outputting, now counting down
                    repeaterDelayTimers.put(id, delayTicks);
                    repeaterPendingSignal.put(id, 0);
                }
            }

            // Process timer
            if (timer >= 0) {
                // The timer is the value read before this tick's branch, so a newly started timer
                // first counts next tick. With delay 2 started on tick N, it is 1 on N+1 and
                // applies on N+2.
                int newTimer = timer - 1;
                if (newTimer <= 0) {
                    // Apply pending signal
                    int pendingSignal = repeaterPendingSignal.getOrDefault(id, 0);
                    Component.Repeater latest = circuit.get(id) instanceof Component.Repeater r
                            ? r : repeater;
                    circuit.updateComponent(latest.withPowerLevel(pendingSignal));
                    repeaterDelayTimers.remove(id);
                    repeaterPendingSignal.remove(id);
                } else {
                    repeaterDelayTimers.put(id, newTimer);
                }
            }
        }
    }

    /**
     * A repeater reads only the cell behind it, so its own output in front does not hold it on.
     */
    private int getRearInputPower(Component.Repeater repeater) {
        Component.Position rear = new Component.Position(repeater.x() - repeater.facing().dx(),
                repeater.y() - repeater.facing().dy(), repeater.z() - repeater.facing().dz());
        int maxPower = 0;
        for (Component n : circuit.getComponentsAt(rear)) {
            maxPower = Math.max(maxPower, getComponentOutputPower(n, repeater));
        }
        return Math.clamp(maxPower, 0, 15);
    }

    /**
     * Check if a repeater should be locked (side input from another powered repeater)
     */
    private boolean checkRepeaterLock(Component.Repeater repeater) {
        // Repeater locked by a powered repeater pointing into either side
        Component.Position sidePosA = getSidePosition(repeater, true);
        Component.Position sidePosB = getSidePosition(repeater, false);

        // This has a side effect: it writes the lock flag and the locking repeater's id into the
        // circuit. Side A is checked first, and the first match wins.
        for (Component comp : circuit.getComponentsAt(sidePosA)) {
            if (comp instanceof Component.Repeater r) {
                if (isFacingTarget(r.facing(), r.position(), repeater.position())
                        && r.powerLevel() > 0) {
                    circuit.updateComponent(repeater.withLocked(true, r.id()));
                    return true;
                }
            }
        }
        for (Component comp : circuit.getComponentsAt(sidePosB)) {
            if (comp instanceof Component.Repeater r) {
                if (isFacingTarget(r.facing(), r.position(), repeater.position())
                        && r.powerLevel() > 0) {
                    circuit.updateComponent(repeater.withLocked(true, r.id()));
                    return true;
                }
            }
        }

        // Not locked
        if (repeater.locked()) {
            circuit.updateComponent(repeater.withLocked(false, null));
        }
        return false;
    }

    /**
     * Sides lie across the facing. NORTH/SOUTH and UP/DOWN use the x axis, and EAST/WEST use the z
     * axis.
     */
    private Component.Position getSidePosition(Component.Repeater repeater, boolean first) {
        return switch (repeater.facing()) {
            case NORTH, SOUTH -> new Component.Position(
                    repeater.x() + (first ? -1 : 1), repeater.y(), repeater.z());
            case EAST, WEST -> new Component.Position(
                    repeater.x(), repeater.y(), repeater.z() + (first ? -1 : 1));
            case UP, DOWN -> new Component.Position(
                    repeater.x() + (first ? -1 : 1), repeater.y(), repeater.z());
        };
    }

    // ─── Comparator processing ─────────────────────────────────────

    private void processComparators() {
        for (Component.Comparator comp : circuit.getComparators()) {
            String id = comp.id();
            int timer = comparatorDelayTimers.getOrDefault(id, -1);

            // The rear input is read from the cell behind only; the side cells count as sides.
            Component.Position rear = new Component.Position(comp.x() - comp.facing().dx(),
                    comp.y() - comp.facing().dy(), comp.z() - comp.facing().dz());
            int rearInput = 0;
            for (Component n : circuit.getComponentsAt(rear)) {
                rearInput = Math.max(rearInput, getComponentOutputPower(n, comp));
            }
            int sideA = getSideInputPower(comp, true);
            int sideB = getSideInputPower(comp, false);
            int maxSide = Math.max(sideA, sideB);

            int output;
            // Compare: rear 12, side 10 gives 12, and rear 10, side 12 gives 0. Subtract: rear 12,
            // side 5 gives 7.
            if (comp.mode() == Component.CompareMode.COMPARE) {
                // Compare mode: output rear if rear >= sides and rear > 0, else 0
                output = (rearInput >= maxSide && rearInput > 0) ? rearInput : 0;
            } else {
                // Subtract mode: output = max(0, rear - maxSide)
                output = Math.max(0, rearInput - maxSide);
            }

            // The output is sampled on one tick and applied on the next, after which the timer is
            // removed. A new sample is therefore taken only every other tick, and outputs computed
            // in between are discarded.
            if (timer < 0) {
                comparatorDelayTimers.put(id, 1); // 1 tick delay
                comparatorPendingSignal.put(id, output);
            } else {
                int newTimer = timer - 1;
                if (newTimer <= 0) {
                    int pendingSignal = comparatorPendingSignal.getOrDefault(id, 0);
                    circuit.updateComponent(comp.withPowerLevel(pendingSignal)
                            .withSideInputs(sideA, sideB));
                    comparatorDelayTimers.remove(id);
                    comparatorPendingSignal.remove(id);
                } else {
                    comparatorDelayTimers.put(id, newTimer);
                }
            }
        }
    }

    // ─── Torch processing ──────────────────────────────────────────

    private void processTorches() {
        for (Component.Torch torch : circuit.getTorches()) {
            String id = torch.id();

            // Determine if the block above the torch is powered
            int inputPower = getTorchInputPower(torch);
            // A torch inverts: it turns on only when its input is 0.
            boolean shouldBePowered = (inputPower == 0);

            int timer = torchDelayTimers.getOrDefault(id, -1);

            if (timer < 0) {
                if (shouldBePowered != torch.powered()) {
                    // State change needed, start 1-tick delay
                    torchDelayTimers.put(id, 1);
                    torchPendingState.put(id, shouldBePowered);
                }
            } else {
                int newTimer = timer - 1;
                if (newTimer <= 0) {
                    // Falls back to the freshly computed state if no pending state was stored.
                    boolean newState = torchPendingState.getOrDefault(id, shouldBePowered);
                    int outPower = newState ? 15 : 0;
                    circuit.updateComponent(torch.withState(newState, outPower));
                    torchDelayTimers.remove(id);
                    torchPendingState.remove(id);
                } else {
                    torchDelayTimers.put(id, newTimer);
                }
            }
        }
    }

    private int getTorchInputPower(Component.Torch torch) {
        // Torch input is read from the position one block up
        // Counted sources there: wire, redstone block, lever, torch
        Component.Position above = new Component.Position(torch.x(), torch.y() + 1, torch.z());

        // The first matching component in that cell decides, even when its level is 0.
        for (Component c : circuit.getComponentsAt(above)) {
            if (c instanceof Component.Wire w) return w.powerLevel();
            if (c instanceof Component.RedstoneBlock) return 15;
            if (c.type() == Component.ComponentType.LEVER) return c.powerLevel();
            if (c.type() == Component.ComponentType.TORCH) return c.powerLevel();
        }
        return 0;
    }

    // ─── Wire propagation (BFS) ────────────────────────────────────

    private void propagateWirePower() {
        // Phase 3: BFS-based power propagation through wire network
        // This is the core of redstone: power flows through connected wires

        // Collect all power sources
        Set<String> powerSources = new HashSet<>();
        // The later loops below replace the entry for the same wire, so a repeater or comparator
        // in front of a wire sets its start level over a source sharing its cell.
        Map<String, Integer> sourcePower = new HashMap<>();

        // Sources: any powered non-wire component sharing a position with a wire
        for (Map.Entry<String, Component> entry : circuit.getComponents().entrySet()) {
            Component comp = entry.getValue();
            // Wires are never sources themselves; a powered non-wire component feeds the wires
            // sharing its cell.
            if (comp.type() == Component.ComponentType.WIRE) continue;

            int power = comp.powerLevel();
            if (power > 0) {
                // This component is powering something at its position
                Component.Position pos = comp.position();
                for (Component c : circuit.getComponentsAt(pos)) {
                    if (c.type() == Component.ComponentType.WIRE) {
                        powerSources.add(c.id());
                        sourcePower.merge(c.id(), power, Math::max);
                    }
                }
                // Levers, buttons, plates, torches and redstone blocks also power the wires
                // beside them.
                if (comp instanceof Component.Lever || comp instanceof Component.Button
                        || comp instanceof Component.PressurePlate || comp instanceof Component.Torch
                        || comp instanceof Component.RedstoneBlock) {
                    for (Component.Direction dir : Component.Direction.values()) {
                        for (Component c : circuit.getComponentsAt(new Component.Position(
                                pos.x() + dir.dx(), pos.y() + dir.dy(), pos.z() + dir.dz()))) {
                            if (c.type() == Component.ComponentType.WIRE) {
                                powerSources.add(c.id());
                                sourcePower.merge(c.id(), power, Math::max);
                            }
                        }
                    }
                }
            }
        }

        // Repeaters facing a wire
        for (Component.Repeater repeater : circuit.getRepeaters()) {
            if (repeater.powerLevel() > 0) {
                Component.Position outputPos = new Component.Position(
                        repeater.x() + repeater.facing().dx(),
                        repeater.y() + repeater.facing().dy(),
                        repeater.z() + repeater.facing().dz());
                for (Component c : circuit.getComponentsAt(outputPos)) {
                    if (c.type() == Component.ComponentType.WIRE) {
                        powerSources.add(c.id());
                        // A powered repeater always feeds 15, whatever level it stores.
                        sourcePower.put(c.id(), 15);
                    }
                }
            }
        }

        // Comparators facing a wire
        for (Component.Comparator comp : circuit.getComparators()) {
            if (comp.powerLevel() > 0) {
                Component.Position outputPos = new Component.Position(
                        comp.x() + comp.facing().dx(),
                        comp.y() + comp.facing().dy(),
                        comp.z() + comp.facing().dz());
                for (Component c : circuit.getComponentsAt(outputPos)) {
                    if (c.type() == Component.ComponentType.WIRE) {
                        powerSources.add(c.id());
                        sourcePower.put(c.id(), comp.powerLevel());
                    }
                }
            }
        }

        // BFS from each source through wire network
        // Each source propagates: maxPower flows through connected wires, attenuating by 1
        Map<String, Integer> newPowerLevels = new HashMap<>();

        // Each source runs its own breadth-first search with a fresh visited set, and the results
        // merge by maximum, so a wire fed by two sources keeps the stronger level.
        for (String sourceId : powerSources) {
            Set<String> visited = new HashSet<>();
            List<String> queue = new ArrayList<>();
            queue.add(sourceId);
            visited.add(sourceId);

            int startPower = sourcePower.get(sourceId);
            newPowerLevels.put(sourceId, Math.max(
                    newPowerLevels.getOrDefault(sourceId, 0), startPower));

            // BFS
            for (int idx = 0; idx < queue.size(); idx++) {
                String currentId = queue.get(idx);
                // The level is read from the merged map, so a wire already raised by an earlier
                // source spreads that higher level in this search too.
                int currentPower = newPowerLevels.getOrDefault(currentId, 0);
                int nextPower = currentPower - 1;

                // A wire at 1 passes nothing on, so a level of 15 reaches at most 14 hops.
                if (nextPower <= 0) continue;

                Component current = circuit.get(currentId);
                if (!(current instanceof Component.Wire wire)) continue;

                for (String neighborId : wire.neighbors()) {
                    // Non-wire neighbours are marked visited here but never queued, so power does
                    // not pass through them.
                    if (!visited.add(neighborId)) continue;
                    Component neighbor = circuit.get(neighborId);
                    if (!(neighbor instanceof Component.Wire)) continue;

                    int existing = newPowerLevels.getOrDefault(neighborId, 0);
                    // Breadth-first order reaches each wire first by its fewest hops. A source of
                    // 15 gives 14 to the next wire, and a wire three hops away gets 12.
                    newPowerLevels.put(neighborId, Math.max(existing, nextPower));
                    queue.add(neighborId);
                }
            }
        }

        // Apply new power levels to wires
        for (Map.Entry<String, Integer> entry : newPowerLevels.entrySet()) {
            Component comp = circuit.get(entry.getKey());
            if (comp instanceof Component.Wire wire) {
                if (wire.powerLevel() != entry.getValue()) {
                    circuit.updateComponent(wire.withPowerLevel(entry.getValue()));
                }
            }
        }

        // Set unreachable wires to 0
        for (Component.Wire wire : circuit.getWires()) {
            // Any wire no search reached drops to 0, including wires that were powered on the
            // previous tick.
            if (!newPowerLevels.containsKey(wire.id()) && wire.powerLevel() != 0) {
                circuit.updateComponent(wire.withPowerLevel(0));
            }
        }
    }

    // ─── Solid component processing ────────────────────────────────

    private void processSolidComponents() {
        for (Component comp : circuit.getComponents().values()) {
            // Pattern switch over component types; any type not listed is left unchanged.
            switch (comp) {
                case Component.Piston piston -> processPiston(piston);
                case Component.RedstoneLamp lamp ->
                        circuit.updateComponent(lamp.withPowerLevel(getInputPower(lamp)));
                case Component.NoteBlock note ->
                        circuit.updateComponent(note.withPowerLevel(getInputPower(note)));
                case Component.Door door ->
                        circuit.updateComponent(door.withPowerLevel(getInputPower(door)));
                case Component.Trapdoor trapdoor ->
                        circuit.updateComponent(trapdoor.withPowerLevel(getInputPower(trapdoor)));
                case Component.FenceGate fenceGate ->
                        circuit.updateComponent(fenceGate.withPowerLevel(getInputPower(fenceGate)));
                case Component.Hopper hopper -> {
                    int power = getInputPower(hopper);
                    // A hopper is enabled only while unpowered.
                    circuit.updateComponent(hopper.withPowerLevel(power).withEnabled(power == 0));
                }
                case Component.Dropper dropper ->
                        circuit.updateComponent(dropper.withPowerLevel(getInputPower(dropper)));
                case Component.Dispenser dispenser ->
                        circuit.updateComponent(dispenser.withPowerLevel(getInputPower(dispenser)));
                case Component.Rail rail -> {
                    // Other rail types are left unchanged.
                    if (rail.railType() == Component.RailType.POWERED ||
                        rail.railType() == Component.RailType.ACTIVATOR) {
                        circuit.updateComponent(rail.withPowerLevel(getInputPower(rail)));
                    }
                }
                default -> {}
            }
        }
    }

    private void processPiston(Component.Piston piston) {
        int inputPower = getInputPower(piston);
        boolean shouldExtend = inputPower > 0;

        // The piston is written only when its extended state flips, so its stored level is the
        // input from that tick.
        if (shouldExtend != piston.extended()) {
            circuit.updateComponent(piston.withExtended(shouldExtend, inputPower));
        }
    }

    // ─── Input power calculation ───────────────────────────────────

    /**
     * Calculate the maximum input power for a component from all neighbors
     */
    private int getInputPower(Component component) {
        // Torches get input separately
        if (component instanceof Component.Torch) return 0;

        // Wires in the component's own cell count as input as well as those in the six
        // neighbouring cells.
        Component.Position pos = component.position();
        int maxPower = 0;

        // Check same-position wires
        for (Component c : circuit.getComponentsAt(pos)) {
            if (c.type() == Component.ComponentType.WIRE && c.powerLevel() > maxPower) {
                maxPower = c.powerLevel();
            }
        }

        // Check neighbors in every direction
        for (Component.Direction dir : Component.Direction.values()) {
            Component.Position neighborPos = new Component.Position(
                    pos.x() + dir.dx(), pos.y() + dir.dy(), pos.z() + dir.dz());

            for (Component n : circuit.getComponentsAt(neighborPos)) {
                int power = getComponentOutputPower(n, component);
                if (power > maxPower) maxPower = power;
            }
        }

        // Math.clamp keeps the result in 0..15.
        return Math.clamp(maxPower, 0, 15);
    }

    /**
     * Get the side-input power for a comparator
     */
    private int getSideInputPower(Component.Comparator comparator, boolean first) {
        Component.Position sidePos = getSidePositionForComparator(comparator, first);
        int maxPower = 0;

        for (Component c : circuit.getComponentsAt(sidePos)) {
            if (c.type() == Component.ComponentType.WIRE) {
                maxPower = Math.max(maxPower, c.powerLevel());
            } else if (c instanceof Component.Repeater r) {
                maxPower = Math.max(maxPower, r.powerLevel());
            } else if (c instanceof Component.Comparator otherComp) {
                maxPower = Math.max(maxPower, otherComp.powerLevel());
            } else {
                // Every component at the side cell counts with its own level, whatever its facing.
                maxPower = Math.max(maxPower, c.powerLevel());
            }
        }

        return Math.clamp(maxPower, 0, 15);
    }

    private Component.Position getSidePositionForComparator(Component.Comparator comparator,
                                                             boolean first) {
        // Which cell counts as "first" depends on facing. Only the larger side level feeds the
        // output, but both are stored in order by withSideInputs.
        return switch (comparator.facing()) {
            case NORTH -> new Component.Position(
                    comparator.x() + (first ? -1 : 1), comparator.y(), comparator.z());
            case SOUTH -> new Component.Position(
                    comparator.x() + (first ? 1 : -1), comparator.y(), comparator.z());
            case EAST -> new Component.Position(
                    comparator.x(), comparator.y(), comparator.z() + (first ? 1 : -1));
            case WEST -> new Component.Position(
                    comparator.x(), comparator.y(), comparator.z() + (first ? -1 : 1));
            case UP -> new Component.Position(
                    comparator.x() + (first ? -1 : 1), comparator.y(), comparator.z());
            case DOWN -> new Component.Position(
                    comparator.x(), comparator.y(), comparator.z() + (first ? -1 : 1));
        };
    }

    /**
     * Get the output power of a source component toward a target
     */
    private int getComponentOutputPower(Component source, Component target) {
        if (source == null) return 0;
        // A component is never its own source; the match is by id.
        if (source.id().equals(target.id())) return 0;

        // Redstone block always outputs
        if (source instanceof Component.RedstoneBlock) return 15;

        // Lever outputs its power level
        if (source instanceof Component.Lever) return source.powerLevel();

        // Button outputs when pressed
        if (source instanceof Component.Button) return source.powerLevel();

        // Pressure plate outputs when pressed
        if (source instanceof Component.PressurePlate) return source.powerLevel();

        // Torch outputs its power level
        if (source instanceof Component.Torch torch) return torch.powerLevel();

        // Repeater outputs in facing direction
        if (source instanceof Component.Repeater repeater) {
            // Repeaters, comparators and observers power only the one cell they face.
            if (isFacingTarget(repeater.facing(), repeater.position(), target.position())) {
                return repeater.powerLevel();
            }
            return 0;
        }

        // Comparator outputs in facing direction
        if (source instanceof Component.Comparator comparator) {
            if (isFacingTarget(comparator.facing(), comparator.position(), target.position())) {
                return comparator.powerLevel();
            }
            return 0;
        }

        // Observer outputs when pulsing
        if (source instanceof Component.Observer observer) {
            // An observer gives 15 only toward its facing cell and only while pulsing.
            if (isFacingTarget(observer.facing(), observer.position(), target.position()) &&
                observer.pulsing()) {
                return 15;
            }
            return 0;
        }

        // Wire transmits its power
        if (source.type() == Component.ComponentType.WIRE) {
            return source.powerLevel();
        }

        // Piston gives no output; its stored level is the input it reads
        if (source instanceof Component.Piston piston && piston.extended()) {
            return 0;
        }

        // Hopper, dropper, dispenser only receive a signal
        if (source instanceof Component.Hopper) return 0;
        if (source instanceof Component.Dropper) return 0;
        if (source instanceof Component.Dispenser) return 0;

        // Lamps and note blocks only receive a signal
        if (source instanceof Component.RedstoneLamp) return 0;
        if (source instanceof Component.NoteBlock) return 0;

        // Powered rails only receive a signal
        if (source instanceof Component.Rail rail && rail.railType() == Component.RailType.POWERED) {
            return 0;
        }

        return 0;
    }

    /**
     * Check if a directional component points toward a target position
     */
    private boolean isFacingTarget(Component.Direction facing, Component.Position source,
                                    Component.Position target) {
        // True only for the cell exactly one step along facing.
        return source.x() + facing.dx() == target.x() &&
               source.y() + facing.dy() == target.y() &&
               source.z() + facing.dz() == target.z();
    }

    // ─── State management ──────────────────────────────────────────

    private void saveState() {
        Map<String, Integer> state = new HashMap<>();
        for (Map.Entry<String, Component> entry : circuit.getComponents().entrySet()) {
            state.put(entry.getKey(), entry.getValue().powerLevel());
        }
        stateHistory.put(tickCount, state);
    }

    private void pruneHistory() {
        while (stateHistory.size() > maxHistorySize) {
            // LinkedHashMap keeps insertion order, and keys are inserted in rising tick order
            // because reset clears the map. The first key is therefore the oldest tick.
            Long oldest = stateHistory.keySet().iterator().next();
            stateHistory.remove(oldest);
        }
    }
}
