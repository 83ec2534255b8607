package net.minecraft;

/** Stand-in for Minecraft's registry key: the identifier of a registry entry. */
public record class_5321<T>(class_2960 value) {

    public class_2960 method_29177() {
        return value;
    }
}
