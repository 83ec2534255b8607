package com.mivetix.modules.replay.camera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * Represents a smooth camera path through multiple keyframes.
 *
 * <p>A camera path defines a sequence of positions, orientations,
 * and field-of-view values that the camera follows over time.
 */
public class CameraPath {

    /** Easing types for keyframe interpolation. */
    public enum EasingType {
        LINEAR,
        EASE_IN,
        EASE_OUT,
        EASE_IN_OUT,
        SMOOTH_STEP
    }

    /**
     * A single camera keyframe defining position, look-at, and field-of-view
     * at a specific time in the path.
     *
     * <p>Arguments are positional, carrying these documented meanings:
     * <ol start="0">
     *   <li>{@code frame} – the frame at which this state applies</li>
     *   <li>{@code posX/Y/Z} – camera world position</li>
     *   <li>{@code lookAtX/Y/Z} – world point the camera faces</li>
     *   <li>{@code fov} – field-of-view in degrees (clamped to 30–120 by the constructor)</li>
     *   <li>{@code roll} – roll angle in degrees (clamped to −180–180 by the constructor)</li>
     *   <li>{@code easing} – interpolation type to apply when blending toward the next frame</li>
     * </ol>
     */
    public static final class CameraKeyframe {
        /**
         * Fields are written only by the constructor, so a keyframe never changes after creation.
         * smoothPath and reverse replace keyframes rather than editing them.
         */
        private final int frame;
        private double posX, posY, posZ;
        private double lookAtX, lookAtY, lookAtZ;
        private double fov;
        private double roll;
        private EasingType easing;

        public CameraKeyframe(
            int frame,
            double posX, double posY, double posZ,
            double lookAtX, double lookAtY, double lookAtZ,
            double fov, double roll, EasingType easing
        ) {
            this.frame = frame;
            this.posX = posX;
            this.posY = posY;
            this.posZ = posZ;
            this.lookAtX = lookAtX;
            this.lookAtY = lookAtY;
            this.lookAtZ = lookAtZ;
            // Out-of-range values are clamped, not rejected. A FOV of 150 is stored as 120, and a
            // roll of -200 is stored as -180.
            this.fov = clampFov(fov);
            this.roll = clampRoll(roll);
            this.easing = easing;
        }

        /** Clamps FOV to sensible bounds (30-120 degrees). */
        private double clampFov(double fov) {
            return Math.max(30.0, Math.min(120.0, fov));
        }

        /** Clamps roll to sensible bounds (-180 to 180 degrees). */
        private double clampRoll(double roll) {
            return Math.max(-180.0, Math.min(180.0, roll));
        }

        public int getFrame() { return frame; }
        public double getPosX() { return posX; }
        public double getPosY() { return posY; }
        public double getPosZ() { return posZ; }
        public double getLookAtX() { return lookAtX; }
        public double getLookAtY() { return lookAtY; }
        public double getLookAtZ() { return lookAtZ; }
        public double getFov() { return fov; }
        public double getRoll() { return roll; }
        public EasingType getEasing() { return easing; }

        /** Gets the position as an array for convenience. */
        public double[] getPosition() {
            return new double[]{ posX, posY, posZ };
        }

        /** Gets the look-at target as an array for convenience. */
        public double[] getLookAt() {
            return new double[]{ lookAtX, lookAtY, lookAtZ };
        }

        @Override
        public String toString() {
            return "CameraKeyframe{frame=" + frame +
                ", pos=[" + posX + "," + posY + "," + posZ + "]" +
                ", lookAt=[" + lookAtX + "," + lookAtY + "," + lookAtZ + "]" +
                ", fov=" + fov + ", roll=" + roll +
                ", easing=" + easing + "}";
        }
    }

    private final String id;
    private String name;
    /**
     * Kept sorted by ascending frame, which interpolation, smoothPath and reverse depend on.
     * Several keyframes may share a frame.
     */
    private final List<CameraKeyframe> keyframes;
    /**
     * Every add, and every remove that finds a match, resets this to the highest keyframe frame. A
     * value from setDuration holds only until the next such change.
     */
    private double duration;
    private boolean loop;

    private CameraPath(String id, String name, double duration, boolean loop) {
        this.id = id;
        this.name = name;
        this.keyframes = new ArrayList<>();
        this.duration = duration;
        this.loop = loop;
    }

    /**
     * Creates a new camera path with the given name.
     *
     * @param name the human-readable name of the path
     * @return a new camera path
     */
    public static CameraPath create(String name) {
        return new CameraPath(UUID.randomUUID().toString(), name, 0.0, false);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * Returns an unmodifiable snapshot, so the path can only be changed through its own methods.
     */
    public List<CameraKeyframe> getKeyframes() { return List.copyOf(keyframes); }
    public double getDuration() { return duration; }
    public void setDuration(double duration) { this.duration = duration; }
    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }

    /** Total keyframe count. */
    public int totalKeyframes() { return keyframes.size(); }

    /**
     * Adds a keyframe to this path. Keyframes are sorted by frame number
     * automatically.
     *
     * @param keyframe the keyframe to add
     */
    public void addKeyframe(CameraKeyframe keyframe) {
        if (keyframe == null) throw new IllegalArgumentException("keyframe must not be null");
        keyframes.add(keyframe);
        // List.sort is stable, so keyframes sharing a frame keep their insertion order.
        // getKeyframeAt then returns the earliest one added.
        keyframes.sort(Comparator.comparingInt(CameraKeyframe::getFrame));
        recalcDuration();
    }

    /**
     * Removes the keyframe at the given frame number.
     *
     * @param frame the frame number to remove
     * @return true if a keyframe was removed
     */
    public boolean removeKeyframe(int frame) {
        // Removes every keyframe at this frame, not just the first.
        boolean removed = keyframes.removeIf(k -> k.getFrame() == frame);
        // If this empties the list, duration keeps its previous value.
        if (removed) recalcDuration();
        return removed;
    }

    /**
     * Gets the keyframe at the given frame, if it exists.
     *
     * @param frame the frame number to look up
     * @return the keyframe, or empty if none exists at this frame
     */
    public Optional<CameraKeyframe> getKeyframeAt(int frame) {
        return keyframes.stream().filter(k -> k.getFrame() == frame).findFirst();
    }

    /** Gets the keyframe before the given frame. */
    public Optional<CameraKeyframe> getPreviousKeyframe(int frame) {
        return keyframes.stream()
            .filter(k -> k.getFrame() < frame)
            .max(Comparator.comparingInt(CameraKeyframe::getFrame));
    }

    /** Gets the keyframe after the given frame. */
    public Optional<CameraKeyframe> getNextKeyframe(int frame) {
        return keyframes.stream()
            .filter(k -> k.getFrame() > frame)
            .min(Comparator.comparingInt(CameraKeyframe::getFrame));
    }

    /**
     * Interpolates the camera position at any given frame using
     * the keyframe easing settings.
     *
     * @param frame the frame to interpolate to
     * @return interpolated position [x, y, z]
     */
    public double[] getPosition(double frame) {
        return interpolate(frame, CameraKeyframe::getPosX, CameraKeyframe::getPosY, CameraKeyframe::getPosZ);
    }

    /**
     * Interpolates the camera look-at target at any given frame.
     *
     * @param frame the frame to interpolate to
     * @return interpolated look-at [x, y, z]
     */
    public double[] getLookAt(double frame) {
        return interpolate(frame, CameraKeyframe::getLookAtX, CameraKeyframe::getLookAtY, CameraKeyframe::getLookAtZ);
    }

    /** Interpolates the FOV at the given frame. */
    public double getFov(double frame) {
        // An empty path reports a FOV of 70 and a roll of 0.
        return interpolateSingle(frame, CameraKeyframe::getFov, 70.0);
    }

    /** Interpolates the roll at the given frame. */
    public double getRoll(double frame) {
        return interpolateSingle(frame, CameraKeyframe::getRoll, 0.0);
    }

    /**
     * Smooths the path by blending each inner keyframe's position and look-at
     * halfway toward the average of its neighbours.
     */
    public void smoothPath() {
        if (keyframes.size() < 3) return;

        // Blends read from this snapshot, so each keyframe uses its neighbours' unsmoothed values.
        // The first and last keyframes never move. Example with w 0.5: neighbours 0 and 4 and a
        // current value of 10 give 10*0.5 + 2*0.5 = 6.
        List<CameraKeyframe> original = new ArrayList<>(keyframes);
        for (int i = 1; i < original.size() - 1; i++) {
            CameraKeyframe prev = original.get(i - 1);
            CameraKeyframe curr = original.get(i);
            CameraKeyframe next = original.get(i + 1);

            // Blend position
            double w = 0.5;
            double newPosX = curr.getPosX() * (1 - w) + (prev.getPosX() + next.getPosX()) / 2.0 * w;
            double newPosY = curr.getPosY() * (1 - w) + (prev.getPosY() + next.getPosY()) / 2.0 * w;
            double newPosZ = curr.getPosZ() * (1 - w) + (prev.getPosZ() + next.getPosZ()) / 2.0 * w;

            // Blend look-at
            double newLookAtX = curr.getLookAtX() * (1 - w) + (prev.getLookAtX() + next.getLookAtX()) / 2.0 * w;
            double newLookAtY = curr.getLookAtY() * (1 - w) + (prev.getLookAtY() + next.getLookAtY()) / 2.0 * w;
            double newLookAtZ = curr.getLookAtZ() * (1 - w) + (prev.getLookAtZ() + next.getLookAtZ()) / 2.0 * w;

            // Frame, FOV, roll and easing are kept, so the sort order and duration stay valid.
            keyframes.set(i, new CameraKeyframe(
                curr.getFrame(),
                newPosX, newPosY, newPosZ,
                newLookAtX, newLookAtY, newLookAtZ,
                curr.getFov(), curr.getRoll(), curr.getEasing()
            ));
        }
    }

    /**
     * Reverses the camera path (first keyframe becomes last, etc.)
     */
    public void reverse() {
        if (keyframes.isEmpty()) return;

        // Each frame maps to maxFrame - frame, so frames 5, 10, 30 become 0, 20, 25. Walking the
        // sorted list backwards yields them already ascending, so no re-sort is needed. Duration
        // is not recalculated here.
        int maxFrame = keyframes.stream().mapToInt(CameraKeyframe::getFrame).max().orElse(0);
        List<CameraKeyframe> reversed = new ArrayList<>();

        for (int i = keyframes.size() - 1; i >= 0; i--) {
            CameraKeyframe original = keyframes.get(i);
            int newFrame = maxFrame - original.getFrame();
            // Each keyframe keeps its own easing. That easing now governs the segment after it in
            // the new order, not the segment it started before.
            reversed.add(new CameraKeyframe(
                newFrame,
                original.getPosX(), original.getPosY(), original.getPosZ(),
                original.getLookAtX(), original.getLookAtY(), original.getLookAtZ(),
                original.getFov(), original.getRoll(), original.getEasing()
            ));
        }

        keyframes.clear();
        keyframes.addAll(reversed);
    }

    // --- Interpolation helpers ---

    private double[] interpolate(double frame,
        Function<CameraKeyframe, Double> xExtractor,
        Function<CameraKeyframe, Double> yExtractor,
        Function<CameraKeyframe, Double> zExtractor
    ) {
        if (keyframes.isEmpty()) return new double[]{ 0, 0, 0 };

        CameraKeyframe first = keyframes.get(0);
        CameraKeyframe last = keyframes.get(keyframes.size() - 1);

        // Frames outside the keyframe range hold the first or last value; there is no
        // extrapolation.
        if (frame <= first.getFrame()) {
            return new double[]{ xExtractor.apply(first), yExtractor.apply(first), zExtractor.apply(first) };
        }
        if (frame >= last.getFrame()) {
            return new double[]{ xExtractor.apply(last), yExtractor.apply(last), zExtractor.apply(last) };
        }

        // A zero-length segment from duplicate frames is never chosen. A frame equal to its value
        // is already caught by the clamp above or by the preceding segment, so the divisor below
        // is never zero.
        for (int i = 0; i < keyframes.size() - 1; i++) {
            CameraKeyframe a = keyframes.get(i);
            CameraKeyframe b = keyframes.get(i + 1);
            if (frame >= a.getFrame() && frame <= b.getFrame()) {
                // Example: with a at 10, b at 30 and frame 15, t is 0.25. EASE_IN turns that into
                // 0.0625, so a value going from 0 to 100 reads 6.25. Easing comes from the
                // segment's start keyframe, so the last keyframe's easing is never used.
                double t = (frame - a.getFrame()) / (b.getFrame() - a.getFrame());
                t = applyEasing(t, a.getEasing());
                double x = lerp(xExtractor.apply(a), xExtractor.apply(b), t);
                double y = lerp(yExtractor.apply(a), yExtractor.apply(b), t);
                double z = lerp(zExtractor.apply(a), zExtractor.apply(b), t);
                return new double[]{ x, y, z };
            }
        }

        // Reached only when frame is NaN, because every comparison above is then false.
        return new double[]{ xExtractor.apply(last), yExtractor.apply(last), zExtractor.apply(last) };
    }

    private double interpolateSingle(double frame,
        Function<CameraKeyframe, Double> extractor, double defaultValue
    ) {
        if (keyframes.isEmpty()) return defaultValue;

        CameraKeyframe first = keyframes.get(0);
        CameraKeyframe last = keyframes.get(keyframes.size() - 1);

        if (frame <= first.getFrame()) return extractor.apply(first);
        if (frame >= last.getFrame()) return extractor.apply(last);

        for (int i = 0; i < keyframes.size() - 1; i++) {
            CameraKeyframe a = keyframes.get(i);
            CameraKeyframe b = keyframes.get(i + 1);
            if (frame >= a.getFrame() && frame <= b.getFrame()) {
                double t = (frame - a.getFrame()) / (b.getFrame() - a.getFrame());
                t = applyEasing(t, a.getEasing());
                return lerp(extractor.apply(a), extractor.apply(b), t);
            }
        }
        return extractor.apply(last);
    }

    private double applyEasing(double t, EasingType easing) {
        // Every curve maps 0 to 0 and 1 to 1, so segment ends match their keyframes exactly. A
        // keyframe that starts a segment must have a non-null easing, since switching on null
        // throws NullPointerException.
        return switch (easing) {
            case LINEAR -> t;
            case EASE_IN -> t * t;
            case EASE_OUT -> t * (2.0 - t);
            // Both branches give 0.5 at t 0.5, so the curve is continuous at the switch.
            case EASE_IN_OUT -> t < 0.5 ? 2.0 * t * t : -1.0 + (4.0 - 2.0 * t) * t;
            case SMOOTH_STEP -> t * t * (3.0 - 2.0 * t);
        };
    }

    private double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private void recalcDuration() {
        // An empty path leaves duration unchanged.
        if (!keyframes.isEmpty()) {
            duration = keyframes.stream().mapToInt(CameraKeyframe::getFrame).max().orElse(0);
        }
    }

    @Override
    public String toString() {
        return "CameraPath{id='" + id + "', name='" + name + "', keyframes=" + keyframes.size() +
            ", duration=" + duration + ", loop=" + loop + "}";
    }
}
