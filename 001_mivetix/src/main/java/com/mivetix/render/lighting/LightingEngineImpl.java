package com.mivetix.render.lighting;

import com.mivetix.api.render.lighting.LightingEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * LightingEngine implementation.
 * <p>
 * Manages dynamic lights, directional (sun) lighting, ambient light,
 * and simplified shadow-quality controls.
 *
 * <p>Supports up to {@value MAX_LIGHTS} lights, including the sun.
 *
 * <p>The sun rotates through a configurable day cycle driven by {@link #tick(float)}.
 */
public class LightingEngineImpl implements LightingEngine {

    /**
     * Counts every entry in the light map, the sun included, so at most 15 other lights fit
     * alongside it.
     */
    private static final int MAX_LIGHTS = 16;

    // Default ambient color
    private static final float DEFAULT_AMBIENT_R = 0.15f;
    private static final float DEFAULT_AMBIENT_G = 0.15f;
    private static final float DEFAULT_AMBIENT_B = 0.15f;

    // Default sun color (warm white)
    private static final float DEFAULT_SUN_R = 1.0f;
    private static final float DEFAULT_SUN_G = 0.95f;
    private static final float DEFAULT_SUN_B = 0.80f;

    // Default sun angle (horizontal, vertical)
    private static final float DEFAULT_SUN_ANGLE_HORIZ = 60f;   // degrees azimuth
    private static final float DEFAULT_SUN_ANGLE_VERTIC = 45f;   // degrees elevation

    // Day cycle: full rotation = 24000 time units
    private static final float DAY_CYCLE_DURATION = 24000f;
    /**
     * Static, so ids are unique across all engine instances in the JVM; the first sun created gets
     * id 1.
     */
    private static final AtomicLong LIGHT_ID_GEN = new AtomicLong(1);

    /** Active light map (longs → light data) */
    private final Map<Long, Light> lights = new LinkedHashMap<>();

    /** Canonicalized list for per-frame iteration */
    private final List<Light> lightList = new ArrayList<>(MAX_LIGHTS);

    /** Directional sun light */
    private Light directionalLight;

    /** Ambient light color */
    private float ambientR;
    private float ambientG;
    private float ambientB;

    /** Shadow quality level (0-3) */
    private int shadowQuality = 1;

    /** Time of day (0.0-24000.0, mapped to sun angle) */
    private float dayTime = 0f;

    /** Day cycle speed multiplier (1.0 = normal speed) */
    private float dayCycleSpeed = 1.0f;

    /** Current sun angle (azimuth, degrees) */
    private float sunAngleHoriz = DEFAULT_SUN_ANGLE_HORIZ;

    /** Current sun angle (elevation, degrees) */
    private float sunAngleVertic = DEFAULT_SUN_ANGLE_VERTIC;

    /** Sun color at full intensity */
    private float sunR = DEFAULT_SUN_R;
    private float sunG = DEFAULT_SUN_G;
    private float sunB = DEFAULT_SUN_B;

    public LightingEngineImpl() {
        this.ambientR = DEFAULT_AMBIENT_R;
        this.ambientG = DEFAULT_AMBIENT_G;
        this.ambientB = DEFAULT_AMBIENT_B;
        // The sun's position is its direction scaled to 1000 units; with the default azimuth 60
        // and elevation 45 that is about (354, 707, 612).
        this.directionalLight = new Light(
                LIGHT_ID_GEN.getAndIncrement(), LightType.DIRECTIONAL,
                computeSunX(), computeSunY(), computeSunZ(),
                sunR, sunG, sunB, 1.0f, 1000.0f, true);
        // The sun takes one of the MAX_LIGHTS slots from the start, so getLightCount is never
        // below 1.
        addLightInternal(directionalLight);
    }

    // ── LightingEngine API ──────────────────────────────────────────

    @Override
    public void addLight(Light light) {
        if (light == null) return;

        // A new directional light replaces the sun rather than sitting beside it. The old sun is
        // removed first, so this path never reaches the capacity limit. The new light keeps its
        // own id, which removeLight then refuses to remove.
        if (light.type() == LightType.DIRECTIONAL) {
            removeLightInternal(this.directionalLight.id());
            this.directionalLight = light;
        }

        // When full, the earliest-added POINT light is evicted. SPOT and AMBIENT lights are never
        // evicted, so a map filled with them plus the sun drops new lights without notice.
        if (this.lights.size() >= MAX_LIGHTS) {
            // Find the oldest point light and remove it
            Light oldestPoint = null;
            for (Light l : this.lights.values()) {
                if (l.type() == LightType.POINT && l != this.directionalLight) {
                    oldestPoint = l;
                    break;
                }
            }
            if (oldestPoint != null) {
                removeLightInternal(oldestPoint.id());
            } else {
                return; // can't add more
            }
        }
        addLightInternal(light);
    }

    @Override
    public void removeLight(long id) {
        // The sun can only be replaced through addLight with a DIRECTIONAL light, never removed.
        if (id == this.directionalLight.id()) return; // can't remove sun
        removeLightInternal(id);
    }

    @Override
    public void clearLights() {
        // The current sun is re-added, so exactly one light remains after clearing.
        this.lights.clear();
        this.lightList.clear();
        addLightInternal(this.directionalLight);
    }

    @Override
    public float[] getAmbient() {
        // A new array each call; writing to it does not change the engine.
        return new float[]{this.ambientR, this.ambientG, this.ambientB};
    }

    @Override
    public void setAmbient(float r, float g, float b) {
        // Each channel is clamped to 0-1, so 1.4 becomes 1.0 and -0.2 becomes 0.
        this.ambientR = Math.max(0f, Math.min(1f, r));
        this.ambientG = Math.max(0f, Math.min(1f, g));
        this.ambientB = Math.max(0f, Math.min(1f, b));
    }

    @Override
    public int getShadowQuality() {
        return this.shadowQuality;
    }

    @Override
    public void setShadowQuality(int quality) {
        // Out-of-range levels clamp: 7 becomes 3, and -1 becomes 0 (shadows off).
        this.shadowQuality = Math.max(0, Math.min(3, quality));
    }

    @Override
    public int getLightCount() {
        return this.lights.size();
    }

    // ── LifecyclePhase ──────────────────────────────────────────────

    @Override
    public void tick(float delta) {
        // ── Day cycle rotation (sun slowly rotates across the sky) ─
        this.dayTime = (this.dayTime + delta * this.dayCycleSpeed) % DAY_CYCLE_DURATION;
        // Java % keeps the dividend's sign, so a negative dayTime gives a negative fraction, which
        // the sine and cosine below read as an earlier point in the cycle. A dayTime of 23990 plus
        // a scaled delta of 20 wraps to 10.
        float cycleFraction = this.dayTime / DAY_CYCLE_DURATION;

        // Elevation follows a sine wave over the cycle
        float sinePhase = (float) Math.sin(cycleFraction * 2.0 * Math.PI);
        float sunAzimuth = this.sunAngleHoriz + (float) Math.cos(cycleFraction * 2.0 * Math.PI) * 30f; // rotate around
        // At fraction 0.25 (dayTime 6000) the sine is 1, so elevation is base + 45 and azimuth
        // equals the base. At 0.75 elevation is base - 45. Elevation is not clamped here.
        float sunElevation = this.sunAngleVertic + sinePhase * 45f; // tilt elevation over the cycle

        // Adjust sun color based on time of day
        float dayFactor = Math.max(0f, Math.min(1f, sinePhase + 0.2f)); // slight dawn warm-up
        // Intensity is 1.0 once sinePhase reaches 0.8, and it stays at the 0.3 floor while
        // sinePhase is -0.2 or lower.
        float intensity = 0.3f + dayFactor * 0.7f; // 0.3 (night) to 1.0 (noon)

        // Shift toward cool colors at night
        float nightFactor = Math.max(0f, -sinePhase);
        // At sinePhase -1 with the default sun color, red is 1.0*0.3+0.1 = 0.4, green is
        // 0.95*0.3+0.1 = 0.385 and blue is 0.8*0.5+0.2 = 0.6, a bluish night tint. In daytime
        // nightFactor is 0 and the base color passes through unchanged.
        float shiftR = this.sunR * (1.0f - nightFactor * 0.7f) + 0.1f * nightFactor;
        float shiftG = this.sunG * (1.0f - nightFactor * 0.7f) + 0.1f * nightFactor;
        float shiftB = this.sunB * (1.0f - nightFactor * 0.5f) + 0.2f * nightFactor;

        // Compute sun direction from angles
        float sunDirX = (float) Math.cos(Math.toRadians(sunElevation))
                * (float) Math.cos(Math.toRadians(sunAzimuth));
        float sunDirY = (float) Math.sin(Math.toRadians(sunElevation));
        float sunDirZ = (float) Math.cos(Math.toRadians(sunElevation))
                * (float) Math.sin(Math.toRadians(sunAzimuth));

        // Rebuilt every tick with the sun's existing id. The color, position and intensity of any
        // directional light set through addLight or setSkyLight are replaced by values derived
        // from the base angles and color.
        this.directionalLight = new Light(
                this.directionalLight.id(), LightType.DIRECTIONAL,
                sunDirX * 1000.0, sunDirY * 1000.0, sunDirZ * 1000.0,
                shiftR, shiftG, shiftB, intensity, 1000.0f, true);
        // Replacing an existing key keeps the sun's slot in the map's insertion order.
        this.lights.put(this.directionalLight.id(), this.directionalLight);
        this.lightList.clear();
        this.lightList.addAll(this.lights.values());
    }

    @Override
    public boolean isShadowsEnabled() {
        return this.shadowQuality > 0;
    }

    @Override
    public Light getDirectionalLight() {
        return this.directionalLight;
    }

    // ── Background Sun Rotation ───────────────────────────────────────

    /**
     * Set the base sun angle and color.
     *
     * @param angleHoriz  horizontal azimuth angle in degrees (taken modulo 360)
     * @param angleVertic vertical elevation angle in degrees (-90 to +90; 0 = horizon)
     * @param r           red component (0-1)
     * @param g           green component (0-1)
     * @param b           blue component (0-1)
     */
    @Override
    public void setSkyLight(float angleHoriz, float angleVertic, float r, float g, float b) {
        // Java % keeps the sign, so -30 stays -30, which points the same way as 330. 400 becomes
        // 40.
        this.sunAngleHoriz = angleHoriz % 360f;
        this.sunAngleVertic = Math.max(-90f, Math.min(90f, angleVertic));
        this.sunR = Math.max(0f, Math.min(1f, r));
        this.sunG = Math.max(0f, Math.min(1f, g));
        this.sunB = Math.max(0f, Math.min(1f, b));

        float sunDirX = (float) Math.cos(Math.toRadians(this.sunAngleVertic))
                * (float) Math.cos(Math.toRadians(this.sunAngleHoriz));
        float sunDirY = (float) Math.sin(Math.toRadians(this.sunAngleVertic));
        float sunDirZ = (float) Math.cos(Math.toRadians(this.sunAngleVertic))
                * (float) Math.sin(Math.toRadians(this.sunAngleHoriz));

        this.directionalLight = new Light(
                this.directionalLight.id(), LightType.DIRECTIONAL,
                sunDirX * 1000.0, sunDirY * 1000.0, sunDirZ * 1000.0,
                this.sunR, this.sunG, this.sunB,
                this.directionalLight.intensity(), 1000.0f, true);
        this.lights.put(this.directionalLight.id(), this.directionalLight);
        this.lightList.clear();
        this.lightList.addAll(this.lights.values());
    }

    /**
     * Set the day cycle rotation speed.
     *
     * @param speed speed multiplier (1.0 = normal speed, 0.0 = frozen)
     */
    public void setDayCycleSpeed(float speed) {
        // Negative speeds become 0, which freezes the cycle instead of running it backwards.
        this.dayCycleSpeed = Math.max(0f, speed);
    }

    /**
     * Get the current day time (0-24000 scale).
     *
     * @return current time of day
     */
    public float getDayTime() {
        return this.dayTime;
    }

    /**
     * Set the day time directly.
     *
     * @param time time in 0-24000 range
     */
    public void setDayTime(float time) {
        // 30000 becomes 6000; a negative time stays negative.
        this.dayTime = time % DAY_CYCLE_DURATION;
    }

    /**
     * Get the recommended shadow map resolution for the current quality level.
     *
     * @return shadow map dimension in pixels (0 = disabled)
     */
    public int getShadowMapResolution() {
        // The setter clamps to 0-3, so the default branch is not reached through it.
        return switch (this.shadowQuality) {
            case 0 -> 0;
            case 1 -> 512;
            case 2 -> 1024;
            case 3 -> 2048;
            default -> 0;
        };
    }

    // ── Per-Frame Lighting Data ───────────────────────────────────────

    /**
     * Compute the light contribution for a world position on the CPU.
     * Returns RGB multiplier (each component capped at 1).
     *
     * @param blockX world X coordinate
     * @param blockY world Y coordinate
     * @param blockZ world Z coordinate
     * @return float[3] = {r, g, b} light contribution
     */
    public float[] computeLightContribution(double blockX, double blockY, double blockZ) {
        // Starts from the engine-wide ambient color; AMBIENT-type lights add on top of it.
        float totalR = this.ambientR;
        float totalG = this.ambientG;
        float totalB = this.ambientB;

        for (Light light : this.lightList) {
            if (light.type() == LightType.AMBIENT) {
                totalR += light.r() * light.intensity();
                totalG += light.g() * light.intensity();
                totalB += light.b() * light.intensity();
                continue;
            }

            double dx = light.x() - blockX;
            double dy = light.y() - blockY;
            double dz = light.z() - blockZ;
            double distSq = dx * dx + dy * dy + dz * dz;

            // Directional light ignores position, and the distance computed above is unused on
            // this branch. With the default ambient of 0.15 and the sun at intensity 1.0, red
            // already reaches 1.15 and ends capped at 1.
            if (light.type() == LightType.DIRECTIONAL) {
                // Directional: always applies at full intensity
                totalR += light.r() * light.intensity();
                totalG += light.g() * light.intensity();
                totalB += light.b() * light.intensity();
            } else {
                // Point/Spot: attenuate by distance
                float radius = Math.max(0.1f, light.radius());
                // Spot lights are handled as point lights with half the radius; no cone direction
                // or angle is tested.
                if (light.type() == LightType.SPOT) {
                    radius *= 0.5f; // spot lights reach half as far
                }
                double distNorm = Math.sqrt(distSq) / radius;
                if (distNorm < 1.0) {
                    // Falloff over the squared normalized distance
                    float attenuation = 1.0f / (1.0f + (float) (distNorm * distNorm) * 10.0f);
                    attenuation = Math.max(0f, Math.min(1f, attenuation));
                    totalR += light.r() * light.intensity() * attenuation;
                    totalG += light.g() * light.intensity() * attenuation;
                    totalB += light.b() * light.intensity() * attenuation;
                }
            }
        }

        // Only the upper bound is capped; components are not floored at 0.
        return new float[]{
                Math.min(1f, totalR),
                Math.min(1f, totalG),
                Math.min(1f, totalB)
        };
    }

    /**
     * Get all active lights as a read-only list.
     *
     * @return unmodifiable list of all active lights
     */
    public List<Light> getAllLights() {
        // An unmodifiable copy; later changes to the engine do not show in it.
        return List.copyOf(this.lightList);
    }

    // ── Internal ────────────────────────────────────────────────────

    private void addLightInternal(Light l) {
        // Each change rebuilds the whole list, at most MAX_LIGHTS entries.
        this.lights.put(l.id(), l);
        this.lightList.clear();
        this.lightList.addAll(this.lights.values());
    }

    private void removeLightInternal(long id) {
        this.lights.remove(id);
        this.lightList.clear();
        this.lightList.addAll(this.lights.values());
    }

    private float computeSunX() {
        return (float) (Math.cos(Math.toRadians(this.sunAngleVertic))
                * Math.cos(Math.toRadians(this.sunAngleHoriz)) * 1000.0);
    }

    private float computeSunY() {
        return (float) (Math.sin(Math.toRadians(this.sunAngleVertic)) * 1000.0);
    }

    private float computeSunZ() {
        return (float) (Math.cos(Math.toRadians(this.sunAngleVertic))
                * Math.sin(Math.toRadians(this.sunAngleHoriz)) * 1000.0);
    }
}
