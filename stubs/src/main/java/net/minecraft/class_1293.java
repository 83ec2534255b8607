package net.minecraft;

/** Stand-in for an active status effect: the effect's id, ticks left and amplifier. */
public record class_1293(class_2960 effect, int duration, int amplifier) {

    public int method_5584() {
        return duration;
    }

    public int method_5578() {
        return amplifier;
    }

    /** The effect's translation key, e.g. effect.minecraft.speed. */
    public String method_5586() {
        return "effect." + effect.namespace() + "." + effect.path();
    }
}
