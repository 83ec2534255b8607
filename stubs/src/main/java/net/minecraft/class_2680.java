package net.minecraft;

/** Stand-in for Minecraft's block state: the block's id. */
public record class_2680(class_2960 block) {
}
