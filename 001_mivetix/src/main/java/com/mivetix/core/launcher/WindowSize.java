/*
 * A window's width and height.
 */
package com.mivetix.core.launcher;

public record WindowSize(int width, int height) {}
