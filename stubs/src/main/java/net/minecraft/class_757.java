package net.minecraft;

/** Stand-in for Minecraft's game renderer (a mixin target); the stand-in host applies no mixins. */
public class class_757 {
}
