/*
 * Patch bytes with their format and the source and patch sizes.
 */
package com.mivetix.core.autoupdater;

public record BinaryPatch(byte[] patchData, String format, int sourceSize, int patchSize) {}
