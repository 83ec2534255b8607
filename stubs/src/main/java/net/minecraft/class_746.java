/*
 * Holds the local player's state in plain fields that only its setters change; nothing here ticks,
 * takes damage or syncs with a server.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the local player: name, id, health, hunger, experience, game mode, inventory, the
 * items in hand and worn, and the connection to the server.
 */
public class class_746 extends class_1297 {

    private final String name;
    private final UUID uuid;
    private final class_1702 hunger = new class_1702();
    private final class_1661 inventory = new class_1661();
    private final class_1799[] armor = new class_1799[4];
    public final class_634 field_3944 = new class_634();
    public int field_7520;
    private float health = 20f;
    private boolean creative;
    private boolean spectator;
    private class_1799 offhand = class_1799.field_8037;
    private final List<class_1293> effects = new ArrayList<>();

    public class_746(class_1937 world, String name, double x, double y, double z) {
        super(world, x, y, z);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        Arrays.fill(armor, class_1799.field_8037);
    }

    public String method_5820() {
        return name;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public float method_6032() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public float method_6063() {
        // Max health is always 20 in this stub, unlike Minecraft, which reads it from the player's
        // max-health attribute, so it can change.
        return 20f;
    }

    public class_1702 method_7344() {
        return hunger;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    /** The stack in the selected hotbar slot. */
    public class_1799 method_6047() {
        return inventory.method_5438(inventory.field_7545);
    }

    public class_1799 method_6079() {
        return offhand;
    }

    /** The four worn armor stacks, feet to head. */
    public Iterable<class_1799> method_5661() {
        return List.of(armor);
    }

    public void equipArmor(int slot, class_1799 stack) {
        armor[slot] = stack;
    }

    /** The active status effects. */
    public Collection<class_1293> method_6026() {
        return List.copyOf(effects);
    }

    public void addStatusEffect(class_1293 effect) {
        effects.add(effect);
    }

    public boolean method_7337() {
        return creative;
    }

    public boolean method_7325() {
        return spectator;
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }
}
