package com.mivetix.core.building;

/**
 * The outcome of a placement check, with the position after any grid snapping.
 */
public record PlacementResult(boolean valid, String message, int x, int y, int z) {}
