package com.mivetix.modules.redstone.circuit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A mutable collection of {@link Component}s forming a circuit.
 * <p>
 * Circuit provides add / remove / query / validate operations.
 * <p>
 * Internally components are stored in a {@link HashMap} keyed by their id.
 * A secondary index keyed by {@link Component.Position} provides fast spatial lookups.
 */
public class Circuit {

    /** Primary storage: id → component. */
    private final Map<String, Component> components = new HashMap<>();

    /**
     * Spatial index: position → list of component ids.
     * Multiple components can share the same position (but add() rejects
     * same-type overlaps).
     */
    private final Map<Component.Position, List<String>> positionIndex = new HashMap<>();

    // ======================================================================
    //  Construction
    // ======================================================================

    /** Empty circuit. */
    public Circuit() {}

    /** Private copy constructor for {@link #snapshot()}. */
    private Circuit(Map<String, Component> components) {
        this();
        components.forEach((id, comp) -> {
            // The snapshot reuses the same component instances, but each position gets a fresh id
            // list. Later add, remove or update calls on either circuit therefore leave the
            // other's maps untouched. The list order follows this map's iteration order rather
            // than insertion order, so get(x, y, z) on the copy may return a different "first"
            // component than the source does.
            this.components.put(id, comp);
            positionIndex.computeIfAbsent(comp.position(), k -> new ArrayList<>()).add(id);
        });
    }

    // ======================================================================
    //  Mutation
    // ======================================================================

    /**
     * Adds a component to the circuit.
     *
     * @throws IllegalArgumentException if a component with the same id already exists
     * @throws NullPointerException     if {@code component} is {@code null}
     */
    public void add(Component component) {
        Objects.requireNonNull(component, "Component must not be null");
        // The duplicate-id check runs before the overlap scan, so a repeated id is always reported
        // as a duplicate, even if its position also clashes.
        if (components.containsKey(component.id())) {
            throw new IllegalArgumentException(
                    "Component already exists with id: " + component.id());
        }
        // Same type can't overlap
        for (Component existing : components.values()) {
            // This scans every component, so each add costs time proportional to the circuit size.
            // Only same-type overlap is rejected; a wire and a repeater may share a block, and
            // validate() reports that case later.
            if (existing.position().equals(component.position())
                    && existing.type() == component.type()) {
                throw new IllegalArgumentException(
                        "Another component of the same type already occupies "
                                + component.position());
            }
        }
        // Both maps change together, so every id in positionIndex exists in components and the
        // reverse. remove and updateComponent keep this pairing.
        components.put(component.id(), component);
        positionIndex.computeIfAbsent(component.position(), k -> new ArrayList<>())
                .add(component.id());
    }

    /**
     * Removes the component with the given id.
     * <p>No-op if the component does not exist.
     */
    public void remove(String id) {
        Component comp = components.remove(id);
        if (comp != null) {
            List<String> idsAtPos = positionIndex.get(comp.position());
            if (idsAtPos != null) {
                // Each id appears at most once per list, so removing the first match removes it
                // entirely.
                idsAtPos.remove(id);
                // Empty lists are dropped so the index never holds a position with no ids.
                if (idsAtPos.isEmpty()) {
                    positionIndex.remove(comp.position());
                }
            }
        }
    }

    // ======================================================================
    //  Queries — by id
    // ======================================================================

    /**
     * Returns the component with the given id, or {@code null} if not found.
     */
    public Component get(String id) {
        return components.get(id);
    }

    /**
     * Returns the <b>first</b> component at the given block position, or {@code null} if none.
     *
     * @param x block x
     * @param y block y
     * @param z block z
     */
    public Component get(int x, int y, int z) {
        Component.Position pos = new Component.Position(x, y, z);
        List<String> ids = positionIndex.get(pos);
        if (ids == null || ids.isEmpty()) return null;
        // This is the earliest id still listed at this position. Ids are listed in add order, and
        // a component moved here by updateComponent is appended last.
        return components.get(ids.get(0));
    }

    // ======================================================================
    //  Queries — neighbors & type
    // ======================================================================

    /**
     * Returns all components at the given block position.
     */
    public List<Component> getComponents(int x, int y, int z) {
        Component.Position pos = new Component.Position(x, y, z);
        List<String> ids = positionIndex.get(pos);
        if (ids == null || ids.isEmpty()) return List.of();
        // The null filter skips any id whose component is missing from the primary map.
        return ids.stream()
                .map(components::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns all components at the given position.
     */
    public List<Component> getComponentsAt(Component.Position pos) {
        return getComponents(pos.x(), pos.y(), pos.z());
    }

    /**
     * Returns ids of components at the positions adjacent to the given block,
     * one step along each {@link Component.Direction}.
     */
    public List<String> getNeighborIds(int x, int y, int z) {
        List<String> result = new ArrayList<>();
        for (Component.Direction dir : Component.Direction.values()) {
            // Coordinates use int arithmetic, so a block at Integer.MAX_VALUE wraps to the far
            // negative edge. Results follow Direction declaration order.
            Component.Position neighborPos = new Component.Position(
                    x + dir.dx(), y + dir.dy(), z + dir.dz());
            List<String> ids = positionIndex.get(neighborPos);
            if (ids != null) {
                result.addAll(ids);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all components of the given type.
     *
     * @param type component type to filter by
     * @param <T>  component subtype
     */
    @SuppressWarnings("unchecked")
    public <T extends Component> List<T> getComponentsOfType(Component.ComponentType type) {
        // The cast is unchecked. A wrong T fails with ClassCastException where the caller uses an
        // element, not here. This matches on type(), whereas filterComponents matches on runtime
        // class.
        return components.values().stream()
                .filter(c -> c.type() == type)
                .map(c -> (T) c)
                .collect(Collectors.toUnmodifiableList());
    }

    // ======================================================================
    //  Convenience typed lists
    // ======================================================================

    /** All wires. */
    public List<Component.Wire> getWires() {
        return filterComponents(Component.Wire.class);
    }

    /** All repeaters. */
    public List<Component.Repeater> getRepeaters() {
        return filterComponents(Component.Repeater.class);
    }

    /** All comparators. */
    public List<Component.Comparator> getComparators() {
        return filterComponents(Component.Comparator.class);
    }

    /** All torches. */
    public List<Component.Torch> getTorches() {
        return filterComponents(Component.Torch.class);
    }

    /** All observers. */
    public List<Component.Observer> getObservers() {
        return filterComponents(Component.Observer.class);
    }

    /** All pistons. */
    public List<Component.Piston> getPistons() {
        return filterComponents(Component.Piston.class);
    }

    /** All buttons. */
    public List<Component.Button> getButtons() {
        return filterComponents(Component.Button.class);
    }

    /** All levers. */
    public List<Component.Lever> getLevers() {
        return filterComponents(Component.Lever.class);
    }

    /** All pressure plates. */
    public List<Component.PressurePlate> getPressurePlates() {
        return filterComponents(Component.PressurePlate.class);
    }

    /** All redstone block sources. */
    public List<Component.RedstoneBlock> getRedstoneBlocks() {
        return filterComponents(Component.RedstoneBlock.class);
    }

    /** All lamps. */
    public List<Component.RedstoneLamp> getRedstoneLamps() {
        return filterComponents(Component.RedstoneLamp.class);
    }

    /** All note blocks. */
    public List<Component.NoteBlock> getNoteBlocks() {
        return filterComponents(Component.NoteBlock.class);
    }

    /** All doors. */
    public List<Component.Door> getDoors() {
        return filterComponents(Component.Door.class);
    }

    /** All trapdoors. */
    public List<Component.Trapdoor> getTrapdoors() {
        return filterComponents(Component.Trapdoor.class);
    }

    /** All fence gates. */
    public List<Component.FenceGate> getFenceGates() {
        return filterComponents(Component.FenceGate.class);
    }

    /** All hoppers. */
    public List<Component.Hopper> getHoppers() {
        return filterComponents(Component.Hopper.class);
    }

    /** All droppers. */
    public List<Component.Dropper> getDroppers() {
        return filterComponents(Component.Dropper.class);
    }

    /** All dispensers. */
    public List<Component.Dispenser> getDispensers() {
        return filterComponents(Component.Dispenser.class);
    }

    /** All rails. */
    public List<Component.Rail> getRails() {
        return filterComponents(Component.Rail.class);
    }

    /** Generic internal helper. */
    private <T extends Component> List<T> filterComponents(Class<T> clazz) {
        // isInstance also admits subclasses of clazz.
        return components.values().stream()
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .collect(Collectors.toUnmodifiableList());
    }

    // ======================================================================
    //  Global accessors
    // ======================================================================

    /**
     * Returns an unmodifiable view of the component map, id → Component.
     */
    public Map<String, Component> getComponents() {
        // This is a live read-only view, so later adds and removes show through it.
        return Collections.unmodifiableMap(components);
    }

    /**
     * Total number of components.
     */
    public int size() {
        return components.size();
    }

    /**
     * Whether the circuit contains zero components.
     */
    public boolean isEmpty() {
        return components.isEmpty();
    }

    // ======================================================================
    //  Snapshot
    // ======================================================================

    /**
     * Returns a copy of this circuit with its own storage and index;
     * the component instances themselves are shared.
     */
    public Circuit snapshot() {
        return new Circuit(components);
    }

    // ======================================================================
    //  Update
    // ======================================================================

    /**
     * Replaces an existing component (matched by id) with the given one.
     *
     * @param component the updated component (must have the same id as an existing one)
     * @throws IllegalArgumentException if no component with that id exists
     */
    public Circuit updateComponent(Component component) {
        String id = component.id();
        // The id is checked before any change, so a failed update leaves the circuit as it was. A
        // null component throws NullPointerException on the line above.
        if (!components.containsKey(id)) {
            throw new IllegalArgumentException("No component found with id: " + id);
        }
        // The old entry must be read before put overwrites it, because its position is needed to
        // fix the index.
        Component old = components.get(id);
        // Same type can't overlap
        for (Component existing : getComponentsAt(component.position())) {
            if (!existing.id().equals(id) && existing.type() == component.type()) {
                throw new IllegalArgumentException(
                        "Another component of the same type already occupies "
                                + component.position());
            }
        }
        // Replace in primary storage
        components.put(id, component);
        // Index may need to change if position changed
        if (!old.position().equals(component.position())) {
            // Remove old position entry
            List<String> oldPosIds = positionIndex.get(old.position());
            if (oldPosIds != null) {
                oldPosIds.remove(id);
                if (oldPosIds.isEmpty()) {
                    positionIndex.remove(old.position());
                }
            }
            // Add new position entry
            positionIndex.computeIfAbsent(component.position(), k -> new ArrayList<>())
                    .add(id);
        }
        // This returns the same circuit, not a copy, for chaining.
        return this;
    }

    // ======================================================================
    //  Validation
    // ======================================================================

    /**
     * Validates the circuit and returns a list of error messages.
     * <p>
     * Checks performed:
     * <ul>
     *   <li>Non-wire components must not share a position with a wire</li>
     *   <li>Every repeater must have a component at its input and at its output</li>
     *   <li>Every comparator must have a component at its output</li>
     * </ul>
     *
     * @return unmodifiable list of error messages; empty if valid
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();

        // 1. Overlap check: no non-wire component may share a position with a wire
        Set<Component.Position> wirePositions = new HashSet<>();
        for (Component w : getWires()) {
            wirePositions.add(w.position());
        }

        // Check non-wire components against wire positions
        for (Component comp : components.values()) {
            // A wire is never compared with another wire here; add already rejects two wires on
            // one block.
            if (comp.type() != Component.ComponentType.WIRE
                    && wirePositions.contains(comp.position())) {
                errors.add("Component " + comp.id() + " at " + comp.position()
                        + " overlaps with a wire");
            }
        }

        // 2. Repeater input/output check
        for (Component.Repeater repeater : getRepeaters()) {
            boolean hasInput = false;
            // The input is one step against the facing direction and the output one step along it.
            // For example, if facing().dx() is 1 and the repeater is at x = 5, the input is at x =
            // 4 and the output at x = 6.
            Component.Position inputPos = new Component.Position(
                    repeater.x() + repeater.facing().opposite().dx(),
                    repeater.y() + repeater.facing().opposite().dy(),
                    repeater.z() + repeater.facing().opposite().dz());
            // Any component type satisfies this check, including one that does not carry signal.
            if (positionIndex.containsKey(inputPos) && !positionIndex.get(inputPos).isEmpty()) {
                hasInput = true;
            }
            if (!hasInput) {
                errors.add("Repeater " + repeater.id() + " has no input component at " + inputPos);
            }

            boolean hasOutput = false;
            Component.Position outputPos = new Component.Position(
                    repeater.x() + repeater.facing().dx(),
                    repeater.y() + repeater.facing().dy(),
                    repeater.z() + repeater.facing().dz());
            if (positionIndex.containsKey(outputPos) && !positionIndex.get(outputPos).isEmpty()) {
                hasOutput = true;
            }
            if (!hasOutput) {
                errors.add("Repeater " + repeater.id() + " has no output component at " + outputPos);
            }
        }

        // 3. Comparator check (simplified: just require at least one output)
        for (Component.Comparator comp : getComparators()) {
            boolean hasOutput = false;
            // Only the front block is checked; comparator side and rear inputs are not examined.
            Component.Position outputPos = new Component.Position(
                    comp.x() + comp.facing().dx(),
                    comp.y() + comp.facing().dy(),
                    comp.z() + comp.facing().dz());
            if (positionIndex.containsKey(outputPos) && !positionIndex.get(outputPos).isEmpty()) {
                hasOutput = true;
            }
            if (!hasOutput) {
                errors.add("Comparator " + comp.id() + " has no output component at " + outputPos);
            }
        }

        // Errors follow the check order: overlaps first, then repeaters, then comparators.
        return Collections.unmodifiableList(errors);
    }
}
