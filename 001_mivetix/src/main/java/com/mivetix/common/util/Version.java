/*
 * Parses dotted version text into three integers and orders versions number by number, so 1.10.0
 * sorts after 1.9.0 where a plain text comparison would not.
 */
package com.mivetix.common.util;

/**
 * A major.minor.patch version, ordered by its numbers. Missing parts count as 0, so "1.20" is
 * 1.20.0, and anything after a '-' or '+' is ignored.
 */
public record Version(int major, int minor, int patch) implements Comparable<Version> {

    public static Version parse(String text) {
        // Only the part before the first '-' or '+' is kept: "1.2.3-beta" is read as "1.2.3".
        String core = text.trim().split("[-+]", 2)[0];
        String[] parts = core.split("\\.");
        // Text that is blank or has a fourth dotted part is rejected before any number is read.
        if (core.isEmpty() || parts.length > 3) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                // Parts not given stay 0, so "2" yields 2.0.0; an empty or non-numeric part such
                // as in "1..2" fails here.
                numbers[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a version: " + text, e);
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public int compareTo(Version other) {
        if (major != other.major) return Integer.compare(major, other.major);
        if (minor != other.minor) return Integer.compare(minor, other.minor);
        return Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
