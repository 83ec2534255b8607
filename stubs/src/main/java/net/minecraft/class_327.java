package net.minecraft;

/** Stand-in for Minecraft's font renderer; every character counts 6 pixels wide. */
public class class_327 {

    /** The width of a string, formatting codes (a section sign and the next character) left out. */
    public int method_1727(String text) {
        return text.replaceAll("\u00a7.", "").length() * 6;
    }
}
