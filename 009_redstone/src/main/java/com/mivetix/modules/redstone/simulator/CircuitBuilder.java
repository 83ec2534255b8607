/*
 * Assembles a Circuit by hand through chained calls, one per placed component. Most methods create
 * their component immediately with a generated id and append it to a list. wire only records a
 * position, because a wire's neighbor list depends on everything placed around it. build then
 * links each pending wire to every face-adjacent pending wire and non-wire component, whatever
 * order the calls came in. It adds the wires and then the other components to a new Circuit.
 */
package com.mivetix.modules.redstone.simulator;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CircuitBuilder {

    /**
     * Non-wire components in call order, plus anything passed to addComponent.
     */
    private final List<Component> components = new ArrayList<>();
    /**
     * Wires waiting for build to work out their neighbor ids.
     */
    private final List<PendingWire> pendingWires = new ArrayList<>();

    private record PendingWire(String id, int x, int y, int z) {}

    /**
     * Instances come only from create().
     */
    private CircuitBuilder() {
    }

    public static CircuitBuilder create() {
        return new CircuitBuilder();
    }

    /**
     * No component exists yet; build turns this record into a Wire with neighbors, so later calls
     * still count as its neighbors.
     */
    public CircuitBuilder wire(int x, int y, int z) {
        String id = genId("wire", x, y, z);
        pendingWires.add(new PendingWire(id, x, y, z));
        return this;
    }

    public CircuitBuilder powerSource(int x, int y, int z, int powerLevel) {
        String id = genId("powersrc", x, y, z);
        // The level is clamped to 0..15: 20 becomes 15 and -3 becomes 0.
        components.add(new Component.RedstoneBlock(id, x, y, z, Math.clamp(powerLevel, 0, 15)));
        return this;
    }

    public CircuitBuilder repeater(int x, int y, int z, Component.Direction direction, Component.RepeaterDelay delay) {
        String id = genId("repeater", x, y, z);
        components.add(new Component.Repeater(id, x, y, z, direction, delay));
        return this;
    }

    public CircuitBuilder comparator(int x, int y, int z, Component.Direction direction, Component.CompareMode mode) {
        String id = genId("comparator", x, y, z);
        components.add(new Component.Comparator(id, x, y, z, direction, mode));
        return this;
    }

    public CircuitBuilder torch(int x, int y, int z) {
        String id = genId("torch", x, y, z);
        components.add(new Component.Torch(id, x, y, z));
        return this;
    }

    public CircuitBuilder torch(int x, int y, int z, boolean powered) {
        String id = genId("torch", x, y, z);
        // A powered torch starts at level 15, an unpowered one at 0.
        components.add(new Component.Torch(id, x, y, z, powered, powered ? 15 : 0));
        return this;
    }

    public CircuitBuilder observer(int x, int y, int z, Component.Direction direction) {
        String id = genId("observer", x, y, z);
        components.add(new Component.Observer(id, x, y, z, direction));
        return this;
    }

    public CircuitBuilder piston(int x, int y, int z, Component.Direction direction, boolean sticky) {
        String id = genId(sticky ? "stickypiston" : "piston", x, y, z);
        components.add(new Component.Piston(id, x, y, z, direction, sticky));
        return this;
    }

    public CircuitBuilder redstoneBlock(int x, int y, int z) {
        // A redstone block is a power source at the top level, 15.
        return powerSource(x, y, z, 15);
    }

    public CircuitBuilder lever(int x, int y, int z) {
        String id = genId("lever", x, y, z);
        components.add(new Component.Lever(id, x, y, z));
        return this;
    }

    public CircuitBuilder lever(int x, int y, int z, boolean active) {
        String id = genId("lever", x, y, z);
        components.add(new Component.Lever(id, x, y, z, active));
        return this;
    }

    public CircuitBuilder button(int x, int y, int z, Component.ButtonType buttonType) {
        String id = genId("button", x, y, z);
        components.add(new Component.Button(id, x, y, z, buttonType));
        return this;
    }

    public CircuitBuilder button(int x, int y, int z, Component.ButtonType buttonType, boolean pressed) {
        String id = genId("button", x, y, z);
        if (pressed) {
            // The pressed state comes from press() on the newly built button.
            components.add(new Component.Button(id, x, y, z, buttonType).press());
        } else {
            components.add(new Component.Button(id, x, y, z, buttonType));
        }
        return this;
    }

    public CircuitBuilder pressurePlate(int x, int y, int z, Component.PressurePlateType plateType) {
        String id = genId("pressureplate", x, y, z);
        components.add(new Component.PressurePlate(id, x, y, z, plateType));
        return this;
    }

    public CircuitBuilder pressurePlate(int x, int y, int z, Component.PressurePlateType plateType, boolean pressed) {
        String id = genId("pressureplate", x, y, z);
        components.add(new Component.PressurePlate(id, x, y, z, plateType, pressed));
        return this;
    }

    public CircuitBuilder redstoneLamp(int x, int y, int z) {
        String id = genId("lamp", x, y, z);
        components.add(new Component.RedstoneLamp(id, x, y, z));
        return this;
    }

    public CircuitBuilder noteBlock(int x, int y, int z) {
        String id = genId("noteblock", x, y, z);
        components.add(new Component.NoteBlock(id, x, y, z));
        return this;
    }

    public CircuitBuilder door(int x, int y, int z, Component.DoorType doorType) {
        String id = genId("door", x, y, z);
        components.add(new Component.Door(id, x, y, z, doorType));
        return this;
    }

    public CircuitBuilder trapdoor(int x, int y, int z) {
        String id = genId("trapdoor", x, y, z);
        components.add(new Component.Trapdoor(id, x, y, z));
        return this;
    }

    public CircuitBuilder fenceGate(int x, int y, int z) {
        String id = genId("fencegate", x, y, z);
        components.add(new Component.FenceGate(id, x, y, z));
        return this;
    }

    public CircuitBuilder hopper(int x, int y, int z, Component.Direction facing) {
        String id = genId("hopper", x, y, z);
        components.add(new Component.Hopper(id, x, y, z, facing));
        return this;
    }

    public CircuitBuilder dropper(int x, int y, int z, Component.Direction facing) {
        String id = genId("dropper", x, y, z);
        components.add(new Component.Dropper(id, x, y, z, facing));
        return this;
    }

    public CircuitBuilder dispenser(int x, int y, int z, Component.Direction facing) {
        String id = genId("dispenser", x, y, z);
        components.add(new Component.Dispenser(id, x, y, z, facing));
        return this;
    }

    public CircuitBuilder rail(int x, int y, int z, Component.RailType railType) {
        String id = genId("rail", x, y, z);
        components.add(new Component.Rail(id, x, y, z, railType));
        return this;
    }

    /**
     * Added as given; a component whose type() is WIRE gets no neighbors from build and is not
     * listed as a neighbor of pending wires.
     */
    public CircuitBuilder addComponent(Component component) {
        components.add(component);
        return this;
    }

    public Circuit build() {
        // Quadratic in size: each pending wire is compared with every other pending wire and every
        // component.
        List<Component.Wire> wires = new ArrayList<>();
        for (PendingWire pw : pendingWires) {
            List<String> neighborIds = new ArrayList<>();
            Component.Position pos = new Component.Position(pw.x, pw.y, pw.z);
            for (PendingWire other : pendingWires) {
                // Skips the wire itself by id.
                if (other.id.equals(pw.id)) continue;
                Component.Position otherPos = new Component.Position(other.x, other.y, other.z);
                if (isAdjacent(pos, otherPos)) {
                    neighborIds.add(other.id);
                }
            }
            for (Component comp : components) {
                // Wire-typed components are left out, so wires link only to other pending wires.
                if (comp.type() == Component.ComponentType.WIRE) continue;
                if (isAdjacent(pos, comp.position())) {
                    neighborIds.add(comp.id());
                }
            }
            // Every wire starts at power 0.
            wires.add(new Component.Wire(pw.id, pw.x, pw.y, pw.z, 0, neighborIds));
        }

        Circuit circuit = new Circuit();
        // Wires enter the circuit before all other components.
        for (Component.Wire wire : wires) {
            circuit.add(wire);
        }
        for (Component comp : components) {
            circuit.add(comp);
        }
        return circuit;
    }

    /**
     * Face adjacency as Manhattan distance 1: (0,0,0) and (1,0,0) are adjacent, while (0,0,0) and
     * (1,1,0) are at distance 2 and are not.
     */
    private boolean isAdjacent(Component.Position a, Component.Position b) {
        int dx = Math.abs(a.x() - b.x());
        int dy = Math.abs(a.y() - b.y());
        int dz = Math.abs(a.z() - b.z());
        return (dx + dy + dz) == 1;
    }

    private String genId(String prefix, int x, int y, int z) {
        // The four-character random UUID suffix usually gives repeated calls at the same
        // coordinates different ids, such as lever_2_64_5_ followed by four hex digits. It also
        // means ids change from one run to the next.
        return prefix + "_" + x + "_" + y + "_" + z + "_" + UUID.randomUUID().toString().substring(0, 4);
    }
}
