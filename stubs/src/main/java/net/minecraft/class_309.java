package net.minecraft;

/** Stand-in for Minecraft's keyboard handler (a mixin target); the stand-in host applies no mixins. */
public class class_309 {
}
