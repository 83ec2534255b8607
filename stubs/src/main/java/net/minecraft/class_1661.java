package net.minecraft;

/** Stand-in for a player's inventory: 36 slots and the selected hotbar slot. */
public class class_1661 {

    private final class_1799[] stacks = new class_1799[36];
    public int field_7545;

    public class_1661() {
        java.util.Arrays.fill(stacks, class_1799.field_8037);
    }

    public int method_5439() {
        return stacks.length;
    }

    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }

    public void method_5447(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }
}
