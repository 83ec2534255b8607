/*
 * Parses, prints and orders Minecraft release numbers: two or three dot-separated integers, with a
 * missing patch stored as 0.
 */
package com.mivetix.api.version;

/**
 * A Minecraft release number such as 1.21 or 1.21.4. The id leaves out a zero patch, as the
 * game's own version ids do.
 */
public record MinecraftVersion(int major, int minor, int patch) implements Comparable<MinecraftVersion> {

    public static MinecraftVersion parse(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Not a Minecraft version: " + text);
        }
        try {
            return new MinecraftVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    parts.length == 3 ? Integer.parseInt(parts[2]) : 0);
        } catch (NumberFormatException e) {
            // A non-numeric part such as "1.x" is rethrown as IllegalArgumentException, keeping
            // the parse error as its cause.
            throw new IllegalArgumentException("Not a Minecraft version: " + text, e);
        }
    }

    public String id() {
        return patch > 0 ? major + "." + minor + "." + patch : major + "." + minor;
    }

    @Override
    public int compareTo(MinecraftVersion other) {
        // 1.20.6 sorts before 1.21 because minor 20 < 21 decides before patch is compared.
        if (major != other.major) return Integer.compare(major, other.major);
        if (minor != other.minor) return Integer.compare(minor, other.minor);
        return Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        return id();
    }
}
