package net.minecraft;

/** Stand-in for Minecraft's camera (a mixin target); the stand-in host applies no mixins. */
public class class_4184 {
}
