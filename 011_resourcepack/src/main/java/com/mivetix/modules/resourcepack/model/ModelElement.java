package com.mivetix.modules.resourcepack.model;

import java.util.Map;

/**
 * One cuboid of a model: its corners in model units (0 to 16), its faces and an optional rotation
 * (null when the source has none).
 */
public record ModelElement(double fromX, double fromY, double fromZ,
                           double toX, double toY, double toZ,
                           Map<Direction, FaceInfo> faces, Rotation rotation) {

    /** A rotation of the element about an axis ("x", "y" or "z") through an origin, in degrees. */
    public record Rotation(double originX, double originY, double originZ,
                           String axis, double angle, boolean rescale) {
    }
}
