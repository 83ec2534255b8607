package com.mivetix.modules.replay.camera;

import java.util.HashMap;
import java.util.Map;

/**
 * Pre-built cinematic camera presets for common camera shots.
 *
 * <p>Supports: orbit, track, dolly-zoom, panning, smooth follow, helix.
 */
public class CinematicPresets {

    /**
     * Represents a registered cinematic camera preset with its display name,
     * description and default flag.
     */
    public record Preset(String name, String description, boolean isDefault) {}

    /**
     * Keyed by lookup id. The Preset name is only the display label.
     */
    private static final Map<String, Preset> REGISTRY =
        new HashMap<>();

    static {
        register("orbit",        "Orbit",        "Circular camera orbit around a target point",   true);
        register("track",        "Track",         "Linear tracking shot following a target",        true);
        register("dolly_zoom",   "Dolly Zoom",    "Dolly zoom effect with changing FOV",           false);
        register("panning",     "Panning",        "Horizontal panning from one point to another",  true);
        register("smooth_follow","Smooth Follow", "Smooth follow camera with configurable offset",  false);
        register("helix",      "Helix",         "Spiral helix ascent around a center point",     false);
    }

    private static void register(String key, String name, String description, boolean isDefault) {
        REGISTRY.put(key, new Preset(name, description, isDefault));
    }

    /** Returns a copy of all registered cinematic presets. */
    public static Map<String, Preset> getPresets() {
        // Immutable copy whose iteration order is unspecified.
        return Map.copyOf(REGISTRY);
    }

    /**
     * Creates a smooth orbiting camera path around a target position.
     *
     * @param targetX the X coordinate of the target
     * @param targetY the Y coordinate of the target
     * @param targetZ the Z coordinate of the target
     * @param radius  the orbit radius in blocks
     * @param speed   the orbit speed (degrees per frame)
     * @return a new camera path
     */
    public static CameraPath ORBIT(double targetX, double targetY, double targetZ, double radius, double speed) {
        CameraPath path = CameraPath.create("Orbit");

        // One full revolution sampled in up to 36 steps
        int totalFrames = (int) (360.0 / speed);
        // Frames for one revolution. Speed 2 gives 180 frames. Speeds above 15 are raised to 24
        // frames. Speed 0 casts Infinity to Integer.MAX_VALUE.
        if (totalFrames < 24) totalFrames = 24;
        int stepsPerRevolution = Math.min(36, totalFrames);
        // Keyframes are spread evenly over totalFrames, so the last one lands exactly at
        // totalFrames and no two keyframes share a frame.

        // The i <= stepsPerRevolution bound adds one extra keyframe. The last one, at angle 2π,
        // repeats the first position so the loop closes.
        for (int i = 0; i <= stepsPerRevolution; i++) {
            double angle = (Math.PI * 2.0 * i) / stepsPerRevolution;
            double posX = targetX + radius * Math.cos(angle);
            double posZ = targetZ + radius * Math.sin(angle);
            double posY = targetY + radius * 0.3; // slight elevation

            int frame = (int) ((long) i * totalFrames / stepsPerRevolution);
            CameraPath.CameraKeyframe kf = new CameraPath.CameraKeyframe(
                frame,
                posX, posY, posZ,
                targetX, targetY, targetZ,
                70.0, 0.0,
                CameraPath.EasingType.LINEAR
            );
            path.addKeyframe(kf);
        }

        // Must follow the adds, because each addKeyframe resets duration to the highest frame.
        path.setDuration(totalFrames);
        path.setLoop(true);
        return path;
    }

    /**
     * Creates a tracking shot that moves past a target.
     *
     * @param targetX the X coordinate of the target
     * @param targetY the Y coordinate of the target
     * @param targetZ the Z coordinate of the target
     * @param duration the duration in seconds
     * @return a new camera path
     */
    public static CameraPath TRACK(double targetX, double targetY, double targetZ, double duration) {
        CameraPath path = CameraPath.create("Track");

        // Assumes 60 frames per second, so 2.5 s becomes 150 frames. The minimum of 1 keeps the
        // end keyframe after the start.
        int totalFrames = Math.max(1, (int) (duration * 60.0));

        // Start behind and above, end in front
        double startX = targetX - 20.0;
        double startY = targetY + 5.0;
        double startZ = targetZ - 20.0;
        double endX = targetX + 10.0;
        double endY = targetY + 5.0;
        double endZ = targetZ + 10.0;

        // Only this keyframe's easing shapes the single segment.
        path.addKeyframe(new CameraPath.CameraKeyframe(
            0, startX, startY, startZ,
            targetX, targetY, targetZ,
            65.0, 0.0, CameraPath.EasingType.EASE_IN_OUT
        ));
        path.addKeyframe(new CameraPath.CameraKeyframe(
            totalFrames, endX, endY, endZ,
            targetX, targetY, targetZ,
            65.0, 0.0, CameraPath.EasingType.EASE_IN_OUT
        ));

        path.setDuration(totalFrames);
        return path;
    }

    /**
     * Creates a dolly zoom (vertigo effect).
     *
     * @param targetX the X coordinate of the target
     * @param targetY the Y coordinate of the target
     * @param targetZ the Z coordinate of the target
     * @param startFov the starting FOV
     * @param endFov   the ending FOV
     * @param duration the duration in seconds
     * @return a new camera path
     */
    public static CameraPath DOLLY_ZOOM(double targetX, double targetY, double targetZ,
        double startFov, double endFov, double duration) {
        CameraPath path = CameraPath.create("Dolly Zoom");

        int totalFrames = Math.max(1, (int) (duration * 60.0));
        // The camera closes in along +Z from 20 to 5 blocks and drops from 5 to 2 above the
        // target. Both FOVs are clamped to 30–120 by the keyframe constructor.
        double startDist = 20.0;
        double endDist = 5.0;

        path.addKeyframe(new CameraPath.CameraKeyframe(
            0, targetX, targetY + 5.0, targetZ + startDist,
            targetX, targetY, targetZ,
            startFov, 0.0, CameraPath.EasingType.SMOOTH_STEP
        ));
        path.addKeyframe(new CameraPath.CameraKeyframe(
            totalFrames, targetX, targetY + 2.0, targetZ + endDist,
            targetX, targetY, targetZ,
            endFov, 0.0, CameraPath.EasingType.SMOOTH_STEP
        ));

        path.setDuration(totalFrames);
        return path;
    }

    /**
     * Creates a horizontal panning shot.
     *
     * @param fromX the starting X coordinate
     * @param fromY the starting Y coordinate
     * @param fromZ the starting Z coordinate
     * @param toX   the ending X coordinate
     * @param toY   the ending Y coordinate
     * @param toZ   the ending Z coordinate
     * @param duration the duration in seconds
     * @return a new camera path
     */
    public static CameraPath PANNING(double fromX, double fromY, double fromZ,
        double toX, double toY, double toZ, double duration) {
        CameraPath path = CameraPath.create("Panning");

        int totalFrames = Math.max(1, (int) (duration * 60.0));

        // Both keyframes face the fixed midpoint, so the view turns as the camera passes it.
        double midX = (fromX + toX) / 2.0;
        double midY = (fromY + toY) / 2.0;
        double midZ = (fromZ + toZ) / 2.0;

        path.addKeyframe(new CameraPath.CameraKeyframe(
            0, fromX, fromY, fromZ,
            midX, midY, midZ,
            75.0, 0.0, CameraPath.EasingType.EASE_IN_OUT
        ));
        path.addKeyframe(new CameraPath.CameraKeyframe(
            totalFrames, toX, toY, toZ,
            midX, midY, midZ,
            75.0, 0.0, CameraPath.EasingType.EASE_IN_OUT
        ));

        path.setDuration(totalFrames);
        return path;
    }

    /**
     * Creates a smooth following camera path with a configurable offset.
     *
     * @param offsetX the X offset from the camera's start
     * @param offsetY the Y offset from the camera's start
     * @param offsetZ the Z offset from the camera's start
     * @param smoothing the smoothing factor (currently unused)
     * @return a new camera path
     */
    public static CameraPath SMOOTH_FOLLOW(double offsetX, double offsetY, double offsetZ, double smoothing) {
        CameraPath path = CameraPath.create("Smooth Follow");

        // Gives keyframes at frames 0, 30, 60, 90 and 120.
        int totalFrames = 120;
        int steps = 4;
        int framesPerStep = totalFrames / steps;

        for (int i = 0; i <= steps; i++) {
            double progress = (double) i / steps;
            double posX = offsetX + progress * 10.0;
            double posY = offsetY + 3.0;
            double posZ = offsetZ + progress * 5.0;

            // The look-at target ignores the offsets and moves from (0, 0, 0) to (10, 0, 15).
            double lookX = progress * 10.0;
            double lookY = 0.0;
            double lookZ = progress * 15.0;

            int frame = i * framesPerStep;
            path.addKeyframe(new CameraPath.CameraKeyframe(
                frame, posX, posY, posZ,
                lookX, lookY, lookZ,
                72.0, 0.0, CameraPath.EasingType.SMOOTH_STEP
            ));
        }

        path.setDuration(totalFrames);
        return path;
    }

    /**
     * Creates a spiral helix camera path around a center point.
     *
     * @param centerX the X coordinate of the center
     * @param centerY the Y coordinate of the center
     * @param centerZ the Z coordinate of the center
     * @param radius  the spiral radius
     * @param height  the vertical rise
     * @param rotations the number of full rotations
     * @param duration the duration in seconds
     * @return a new camera path
     */
    public static CameraPath HELIX(double centerX, double centerY, double centerZ,
        double radius, double height, double rotations, double duration) {
        CameraPath path = CameraPath.create("Helix");

        int totalFrames = Math.max(1, (int) (duration * 60.0));
        // About 12 keyframes per rotation, with at least 8 in total but no more than the frame
        // count. For example, 1.5 rotations gives 18 steps.
        int steps = Math.min(Math.max(8, (int) (rotations * 12)), totalFrames);
        // Keyframes are spread evenly so the last one lands exactly at totalFrames.

        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double angle = Math.PI * 2.0 * rotations * t;

            double posX = centerX + radius * Math.cos(angle);
            double posZ = centerZ + radius * Math.sin(angle);
            double posY = centerY + height * t;

            double lookX = centerX;
            // The camera always faces the centre axis at half the rise.
            double lookY = centerY + height * 0.5;
            double lookZ = centerZ;

            // Steps never exceed totalFrames, so each keyframe gets its own frame.
            int frame = (int) ((long) i * totalFrames / steps);
            path.addKeyframe(new CameraPath.CameraKeyframe(
                frame, posX, posY, posZ,
                lookX, lookY, lookZ,
                80.0, 0.0, CameraPath.EasingType.LINEAR
            ));
        }

        path.setDuration(totalFrames);
        return path;
    }
}
