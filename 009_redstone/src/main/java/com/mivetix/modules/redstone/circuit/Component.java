/*
 * Models redstone circuit parts as immutable records under one sealed interface, so a switch over
 * Component can cover every kind. Each record's compact constructor rejects a null id and null
 * enum fields, and clamps any stored power into 0..15. State never changes in place: each with-,
 * toggle-, press- or tick-method builds a new record through the canonical constructor, which
 * checks and clamps the values again. Lever, Button and PressurePlate have no power field and
 * compute power from a boolean, while Direction supplies the unit offsets for stepping from a
 * Position to a neighbouring cell.
 */
package com.mivetix.modules.redstone.circuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a sealed interface hierarchy for redstone circuit components.
 */
public sealed interface Component permits
    Component.Wire,
    Component.Repeater,
    Component.Comparator,
    Component.Torch,
    Component.RedstoneBlock,
    Component.Piston,
    Component.Observer,
    Component.Hopper,
    Component.Dropper,
    Component.Dispenser,
    Component.Lever,
    Component.Button,
    Component.PressurePlate,
    Component.RedstoneLamp,
    Component.NoteBlock,
    Component.Door,
    Component.Trapdoor,
    Component.FenceGate,
    Component.Rail {

    /**
     * Returns the unique identifier for this component.
     */
    String id();

    /**
     * Returns the X coordinate in the world.
     */
    int x();

    /**
     * Returns the Y coordinate in the world.
     */
    int y();

    /**
     * Returns the Z coordinate in the world.
     */
    int z();

    /**
     * Returns the type of this component.
     */
    ComponentType type();

    /**
     * Returns the current power level (0-15) of this component.
     */
    int powerLevel();

    /**
     * Returns the position of this component.
     */
    default Position position() {
        // Builds a new Position from the three coordinate accessors on every call, so two calls
        // give equal records but different objects; compare positions with equals, not ==.
        return new Position(x(), y(), z());
    }

    /**
     * Direction enum for orientable components.
     */
    enum Direction {
        /**
         * Each direction has exactly one nonzero unit offset across dx, dy and dz. For example,
         * EAST is (1,0,0) and NORTH is (0,0,-1), so adding them to a Position steps to the
         * adjacent cell.
         */
        NORTH, SOUTH, EAST, WEST, UP, DOWN;

        public Direction opposite() {
            // This switch expression lists all six constants, so a new constant fails compilation
            // here until it is handled. Applying opposite twice returns the starting direction.
            return switch (this) {
                case NORTH -> SOUTH;
                case SOUTH -> NORTH;
                case EAST -> WEST;
                case WEST -> EAST;
                case UP -> DOWN;
                case DOWN -> UP;
            };
        }

        /**
         * Only EAST and WEST move along X. The default branch covers the other four, so a new
         * constant would quietly get 0 here rather than a compile error.
         */
        public int dx() {
            return switch (this) {
                case EAST -> 1;
                case WEST -> -1;
                default -> 0;
            };
        }

        /**
         * Positive Z is SOUTH and negative Z is NORTH. For example, a step NORTH from z=5 lands on
         * z=4.
         */
        public int dz() {
            return switch (this) {
                case SOUTH -> 1;
                case NORTH -> -1;
                default -> 0;
            };
        }

        /**
         * Only UP and DOWN change Y. Horizontal directions and any future default case give 0.
         */
        public int dy() {
            return switch (this) {
                case UP -> 1;
                case DOWN -> -1;
                default -> 0;
            };
        }
    }

    /**
     * Component types for identification.
     */
    enum ComponentType {
        /**
         * There are twenty constants for nineteen records because Piston reports either PISTON or
         * STICKY_PISTON depending on its sticky flag.
         */
        WIRE,
        REPEATER,
        COMPARATOR,
        TORCH,
        REDSTONE_BLOCK,
        PISTON,
        STICKY_PISTON,
        OBSERVER,
        HOPPER,
        DROPPER,
        DISPENSER,
        LEVER,
        BUTTON,
        PRESSURE_PLATE,
        REDSTONE_LAMP,
        NOTE_BLOCK,
        DOOR,
        TRAPDOOR,
        FENCE_GATE,
        RAIL
    }

    /**
     * Comparator modes.
     */
    enum CompareMode {
        /**
         * Comparator stores this mode and requires it to be non-null, but nothing in this
         * interface branches on it.
         */
        COMPARE,
        SUBTRACT
    }

    /**
     * Button types.
     */
    enum ButtonType {
        STONE, // Activates for 10 ticks
        WOOD   // Activates for 15 ticks
    }

    /**
     * Pressure plate types.
     */
    enum PressurePlateType {
        /**
         * PressurePlate stores its plate type, but powerLevel gives 15 for every type when
         * pressed, so the type does not affect power here.
         */
        STONE,
        WOOD,
        IRON,
        GOLD
    }

    /**
     * Door types.
     */
    enum DoorType {
        WOOD,
        IRON
    }

    /**
     * Rail types.
     */
    enum RailType {
        /**
         * Rail stores this value and requires it to be non-null, but nothing in this interface
         * reads it.
         */
        NORMAL,
        POWERED,
        ACTIVATOR,
        DETECTOR
    }

    /**
     * Repeater delay (1-4 ticks).
     */
    enum RepeaterDelay {
        /**
         * Each constant carries its tick count. Because Repeater rejects a null delay, every
         * repeater has a delay of 1 to 4 ticks.
         */
        DELAY_1(1), DELAY_2(2), DELAY_3(3), DELAY_4(4);

        private final int ticks;

        RepeaterDelay(int ticks) {
            this.ticks = ticks;
        }

        public int ticks() {
            return ticks;
        }
    }

    /**
     * Position record.
     */
    record Position(int x, int y, int z) {}

    /**
     * Wire component - transmits redstone signal.
     */
    record Wire(
        String id,
        int x, int y, int z,
        int powerLevel,
        List<String> neighbors
    ) implements Component {
        /**
         * A null neighbor list becomes empty, and the list is then copied with List.copyOf into an
         * unmodifiable list, so later changes to the caller's list do not reach this record. Power
         * outside the range is clamped: 20 is stored as 15 and -3 as 0. A null id throws
         * NullPointerException.
         */
        public Wire {
            Objects.requireNonNull(id);
            neighbors = List.copyOf(Objects.requireNonNullElse(neighbors, List.of()));
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        /**
         * Starts with no neighbors. The mutable ArrayList passed here is copied by the canonical
         * constructor, so the record still ends up with an unmodifiable list.
         */
        public Wire(String id, int x, int y, int z, int powerLevel) {
            this(id, x, y, z, powerLevel, new ArrayList<>());
        }

        @Override
        public ComponentType type() {
            return ComponentType.WIRE;
        }

        /**
         * True for any stored level from 1 to 15, because clamping rules out negative values.
         */
        public boolean canPower() {
            return powerLevel > 0;
        }

        /**
         * Goes through the canonical constructor, so the new value is clamped again;
         * withPowerLevel(16) stores 15. Neighbors carry over unchanged.
         */
        public Wire withPowerLevel(int newPower) {
            return new Wire(id, x, y, z, newPower, neighbors);
        }

        public Wire withNeighbors(List<String> newNeighbors) {
            return new Wire(id, x, y, z, powerLevel, newNeighbors);
        }

        /**
         * An id that is already present returns this same instance, so neighbors never hold
         * duplicates. Otherwise the list is copied into a mutable one, the id is added at the end,
         * and the constructor makes the list unmodifiable again.
         */
        public Wire addNeighbor(String neighborId) {
            if (neighbors.contains(neighborId)) {
                return this;
            }
            var newNeighbors = new ArrayList<>(neighbors);
            newNeighbors.add(neighborId);
            return new Wire(id, x, y, z, powerLevel, newNeighbors);
        }
    }

    /**
     * Repeater component - extends signal and provides delay.
     */
    record Repeater(
        String id,
        int x, int y, int z,
        Direction facing,
        RepeaterDelay delay,
        int powerLevel,
        boolean locked,
        String lockSourceId  // ID of component that locked this repeater
    ) implements Component {
        /**
         * The id, facing and delay must be non-null. The lock source may be null, and the short
         * constructor passes null with locked set to false.
         */
        public Repeater {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            Objects.requireNonNull(delay);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        /**
         * A new repeater starts at power 0, unlocked, with no lock source.
         */
        public Repeater(String id, int x, int y, int z, Direction facing, RepeaterDelay delay) {
            this(id, x, y, z, facing, delay, 0, false, null);
        }

        @Override
        public ComponentType type() {
            return ComponentType.REPEATER;
        }

        public Repeater withPowerLevel(int newPower) {
            return new Repeater(id, x, y, z, facing, delay, newPower, locked, lockSourceId);
        }

        /**
         * Sets the lock flag and its source together in one new record. Facing, delay and power
         * carry over.
         */
        public Repeater withLocked(boolean locked, String lockSourceId) {
            return new Repeater(id, x, y, z, facing, delay, powerLevel, locked, lockSourceId);
        }
    }

    /**
     * Comparator component - measures and maintains signal.
     */
    record Comparator(
        String id,
        int x, int y, int z,
        Direction facing,
        CompareMode mode,
        int powerLevel,
        int sideInputA,  // Side power level input A
        int sideInputB   // Side power level input B
    ) implements Component {
        /**
         * Main power and both side inputs are clamped separately. For example, side inputs of (18,
         * -1) are stored as (15, 0).
         */
        public Comparator {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            Objects.requireNonNull(mode);
            powerLevel = Math.clamp(powerLevel, 0, 15);
            sideInputA = Math.clamp(sideInputA, 0, 15);
            sideInputB = Math.clamp(sideInputB, 0, 15);
        }

        public Comparator(String id, int x, int y, int z, Direction facing, CompareMode mode) {
            this(id, x, y, z, facing, mode, 0, 0, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.COMPARATOR;
        }

        public Comparator withPowerLevel(int newPower) {
            return new Comparator(id, x, y, z, facing, mode, newPower, sideInputA, sideInputB);
        }

        /**
         * Side inputs passed here go through the constructor and are clamped; mode and power stay
         * as they were.
         */
        public Comparator withSideInputs(int a, int b) {
            return new Comparator(id, x, y, z, facing, mode, powerLevel, a, b);
        }
    }

    /**
     * Torch component - acts as NOT gate.
     */
    record Torch(
        String id,
        int x, int y, int z,
        boolean powered,
        int powerLevel
    ) implements Component {
        /**
         * The powered flag and powerLevel are stored separately and neither is derived from the
         * other. Only powerLevel is clamped.
         */
        public Torch {
            Objects.requireNonNull(id);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        /**
         * A new torch starts with powered set to false and power 0.
         */
        public Torch(String id, int x, int y, int z) {
            this(id, x, y, z, false, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.TORCH;
        }

        /**
         * Replaces both fields in one step; the level is clamped by the constructor.
         */
        public Torch withState(boolean powered, int powerLevel) {
            return new Torch(id, x, y, z, powered, powerLevel);
        }
    }

    /**
     * Redstone block - constant power source.
     */
    record RedstoneBlock(
        String id,
        int x, int y, int z,
        int powerLevel
    ) implements Component {
        /**
         * Power given to the full constructor is clamped. The short constructor always supplies
         * 15.
         */
        public RedstoneBlock {
            Objects.requireNonNull(id);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public RedstoneBlock(String id, int x, int y, int z) {
            this(id, x, y, z, 15);
        }

        @Override
        public ComponentType type() {
            return ComponentType.REDSTONE_BLOCK;
        }
    }

    /**
     * Piston component - pushes blocks.
     */
    record Piston(
        String id,
        int x, int y, int z,
        Direction facing,
        boolean sticky,
        boolean extended,
        int powerLevel
    ) implements Component {
        /**
         * The facing must be non-null. Because type() reads the sticky flag, this one record
         * stands for two ComponentType values.
         */
        public Piston {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public Piston(String id, int x, int y, int z, Direction facing, boolean sticky) {
            this(id, x, y, z, facing, sticky, false, 0);
        }

        @Override
        public ComponentType type() {
            return sticky ? ComponentType.STICKY_PISTON : ComponentType.PISTON;
        }

        /**
         * Sets the extended state and power together; facing and stickiness carry over.
         */
        public Piston withExtended(boolean extended, int powerLevel) {
            return new Piston(id, x, y, z, facing, sticky, extended, powerLevel);
        }
    }

    /**
     * Observer component - emits a pulse.
     */
    record Observer(
        String id,
        int x, int y, int z,
        Direction facing,
        int powerLevel,
        boolean pulsing
    ) implements Component {
        /**
         * Power is clamped here. The pulsing flag is not checked against power, so only withPulse
         * keeps the two in step.
         */
        public Observer {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public Observer(String id, int x, int y, int z, Direction facing) {
            this(id, x, y, z, facing, 0, false);
        }

        @Override
        public ComponentType type() {
            return ComponentType.OBSERVER;
        }

        /**
         * Power follows the flag: true gives 15 and false gives 0, so records made here always
         * pair pulsing with full power.
         */
        public Observer withPulse(boolean pulsing) {
            return new Observer(id, x, y, z, facing, pulsing ? 15 : 0, pulsing);
        }
    }

    /**
     * Hopper component.
     */
    record Hopper(
        String id,
        int x, int y, int z,
        Direction facing,
        boolean enabled,
        int powerLevel
    ) implements Component {
        /**
         * The facing must be non-null and power is clamped. The enabled flag is stored apart from
         * power.
         */
        public Hopper {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        /**
         * Unlike most parts, a new hopper starts enabled, with power 0.
         */
        public Hopper(String id, int x, int y, int z, Direction facing) {
            this(id, x, y, z, facing, true, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.HOPPER;
        }

        /**
         * Changes only the enabled flag and leaves the stored power as it was.
         */
        public Hopper withEnabled(boolean enabled) {
            return new Hopper(id, x, y, z, facing, enabled, powerLevel);
        }

        public Hopper withPowerLevel(int newPower) {
            return new Hopper(id, x, y, z, facing, enabled, newPower);
        }
    }

    /**
     * Dropper component.
     */
    record Dropper(
        String id,
        int x, int y, int z,
        Direction facing,
        int powerLevel
    ) implements Component {
        /**
         * Same checks as Dispenser: non-null id and facing, with power clamped into 0..15.
         */
        public Dropper {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public Dropper(String id, int x, int y, int z, Direction facing) {
            this(id, x, y, z, facing, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.DROPPER;
        }

        public Dropper withPowerLevel(int newPower) {
            return new Dropper(id, x, y, z, facing, newPower);
        }
    }

    /**
     * Dispenser component.
     */
    record Dispenser(
        String id,
        int x, int y, int z,
        Direction facing,
        int powerLevel
    ) implements Component {
        /**
         * Facing is required even though power is the only state this record changes.
         */
        public Dispenser {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facing);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public Dispenser(String id, int x, int y, int z, Direction facing) {
            this(id, x, y, z, facing, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.DISPENSER;
        }

        public Dispenser withPowerLevel(int newPower) {
            return new Dispenser(id, x, y, z, facing, newPower);
        }
    }

    /**
     * Lever component - manual on/off switch.
     */
    record Lever(
        String id,
        int x, int y, int z,
        boolean active
    ) implements Component {
        /**
         * Only the id is checked. There is no stored power to clamp, because powerLevel is
         * computed from the active flag.
         */
        public Lever {
            Objects.requireNonNull(id);
        }

        public Lever(String id, int x, int y, int z) {
            this(id, x, y, z, false);
        }

        @Override
        public ComponentType type() {
            return ComponentType.LEVER;
        }

        @Override
        public int powerLevel() {
            // Gives only full power or none; a lever has no level in between.
            return active ? 15 : 0;
        }

        /**
         * Flips the active flag. Toggling twice gives a record equal to the starting one.
         */
        public Lever toggle() {
            return new Lever(id, x, y, z, !active);
        }

        public Lever withState(boolean active) {
            return new Lever(id, x, y, z, active);
        }
    }

    /**
     * Button component - temporary push switch.
     */
    record Button(
        String id,
        int x, int y, int z,
        ButtonType buttonType,
        boolean pressed,
        int ticksRemaining
    ) implements Component {
        /**
         * A negative remaining count is raised to 0. The pressed flag is not checked against the
         * count.
         */
        public Button {
            Objects.requireNonNull(id);
            Objects.requireNonNull(buttonType);
            ticksRemaining = Math.max(0, ticksRemaining);
        }

        public Button(String id, int x, int y, int z, ButtonType buttonType) {
            this(id, x, y, z, buttonType, false, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.BUTTON;
        }

        @Override
        public int powerLevel() {
            // Power depends only on the pressed flag, not on how many ticks are left.
            return pressed ? 15 : 0;
        }

        /**
         * Always restarts the countdown, even if the button is already pressed. STONE gets 10
         * ticks and every other type, here WOOD, gets 15.
         */
        public Button press() {
            int duration = buttonType == ButtonType.STONE ? 10 : 15;
            return new Button(id, x, y, z, buttonType, true, duration);
        }

        /**
         * Counts down by one per call while pressed. For example, after press() on STONE the count
         * is 10. Ticks 1 through 9 leave it pressed, with counts 9 down to 1. Tick 10 reaches 0
         * and clears pressed, so power was 15 for ten ticks. A button that is unpressed, or
         * pressed with no ticks left, comes back unpressed with a count of 0.
         */
        public Button tick() {
            if (pressed && ticksRemaining > 0) {
                int remaining = ticksRemaining - 1;
                return new Button(id, x, y, z, buttonType, remaining > 0, remaining);
            }
            return new Button(id, x, y, z, buttonType, false, 0);
        }
    }

    /**
     * Pressure plate component.
     */
    record PressurePlate(
        String id,
        int x, int y, int z,
        PressurePlateType plateType,
        boolean pressed
    ) implements Component {
        /**
         * Only the id and plate type are checked, because power is computed from the pressed flag.
         */
        public PressurePlate {
            Objects.requireNonNull(id);
            Objects.requireNonNull(plateType);
        }

        public PressurePlate(String id, int x, int y, int z, PressurePlateType plateType) {
            this(id, x, y, z, plateType, false);
        }

        @Override
        public ComponentType type() {
            return ComponentType.PRESSURE_PLATE;
        }

        @Override
        public int powerLevel() {
            return pressed ? 15 : 0;
        }

        /**
         * Sets the pressed flag directly. There is no timer, so the plate stays pressed until
         * called again with false.
         */
        public PressurePlate withPressed(boolean pressed) {
            return new PressurePlate(id, x, y, z, plateType, pressed);
        }
    }

    /**
     * Redstone lamp component.
     */
    record RedstoneLamp(
        String id,
        int x, int y, int z,
        int powerLevel
    ) implements Component {
        /**
         * Power is clamped here. The lamp keeps whatever level it is given instead of turning it
         * into an on/off flag.
         */
        public RedstoneLamp {
            Objects.requireNonNull(id);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public RedstoneLamp(String id, int x, int y, int z) {
            this(id, x, y, z, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.REDSTONE_LAMP;
        }

        public RedstoneLamp withPowerLevel(int newPower) {
            return new RedstoneLamp(id, x, y, z, newPower);
        }
    }

    /**
     * Note block component.
     */
    record NoteBlock(
        String id,
        int x, int y, int z,
        int powerLevel
    ) implements Component {
        /**
         * Same shape as the lamp: a non-null id and clamped power are the only rules.
         */
        public NoteBlock {
            Objects.requireNonNull(id);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public NoteBlock(String id, int x, int y, int z) {
            this(id, x, y, z, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.NOTE_BLOCK;
        }

        public NoteBlock withPowerLevel(int newPower) {
            return new NoteBlock(id, x, y, z, newPower);
        }
    }

    /**
     * Door component.
     */
    record Door(
        String id,
        int x, int y, int z,
        DoorType doorType,
        int powerLevel
    ) implements Component {
        /**
         * The door type must be non-null. It is stored, but no power handling here depends on it.
         */
        public Door {
            Objects.requireNonNull(id);
            Objects.requireNonNull(doorType);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        /**
         * A new door starts at power 0.
         */
        public Door(String id, int x, int y, int z, DoorType doorType) {
            this(id, x, y, z, doorType, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.DOOR;
        }

        public Door withPowerLevel(int newPower) {
            return new Door(id, x, y, z, doorType, newPower);
        }
    }

    /**
     * Trapdoor component.
     */
    record Trapdoor(
        String id,
        int x, int y, int z,
        int powerLevel
    ) implements Component {
        /**
         * Only the id is checked; power is clamped as in the other records with a single power
         * field.
         */
        public Trapdoor {
            Objects.requireNonNull(id);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public Trapdoor(String id, int x, int y, int z) {
            this(id, x, y, z, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.TRAPDOOR;
        }

        public Trapdoor withPowerLevel(int newPower) {
            return new Trapdoor(id, x, y, z, newPower);
        }
    }

    /**
     * Fence gate component.
     */
    record FenceGate(
        String id,
        int x, int y, int z,
        int powerLevel
    ) implements Component {
        /**
         * Same rules as Trapdoor: a non-null id, with power held in 0..15.
         */
        public FenceGate {
            Objects.requireNonNull(id);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public FenceGate(String id, int x, int y, int z) {
            this(id, x, y, z, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.FENCE_GATE;
        }

        public FenceGate withPowerLevel(int newPower) {
            return new FenceGate(id, x, y, z, newPower);
        }
    }

    /**
     * Rail component.
     */
    record Rail(
        String id,
        int x, int y, int z,
        RailType railType,
        int powerLevel
    ) implements Component {
        /**
         * The rail type must be non-null, and power is clamped into 0..15.
         */
        public Rail {
            Objects.requireNonNull(id);
            Objects.requireNonNull(railType);
            powerLevel = Math.clamp(powerLevel, 0, 15);
        }

        public Rail(String id, int x, int y, int z, RailType railType) {
            this(id, x, y, z, railType, 0);
        }

        @Override
        public ComponentType type() {
            return ComponentType.RAIL;
        }

        /**
         * The constructor clamps the new power, and the rail type carries over.
         */
        public Rail withPowerLevel(int newPower) {
            return new Rail(id, x, y, z, railType, newPower);
        }
    }
}
