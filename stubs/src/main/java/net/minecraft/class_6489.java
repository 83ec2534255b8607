package net.minecraft;

/** Stand-in for Minecraft's game version. */
public record class_6489(String name) {

    public String method_48019() {
        return name;
    }
}
