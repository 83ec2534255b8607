package com.mivetix.render.particle;

import com.mivetix.api.render.particle.ParticleSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * ParticleSystem implementation with CPU-side physics simulation.
 * <p>
 * Features:
 * <ul>
 *   <li>Gravity, collision, velocity decay</li>
 *   <li>Distribution patterns (point, sphere, box, cone, circle)</li>
 *   <li>Emission reduction (emit only every N-th particle)</li>
 *   <li>Configurable camera frustum bounds</li>
 * </ul>
 *
 * <p>Uses an internal {@link ActiveParticle} tracking record that mutates
 * on each tick (velocity decay, gravity, collision), then generates
 * a snapshot of {@link Particle} records for the renderer to consume.
 */
public class ParticleSystemImpl implements ParticleSystem {

    /**
     * Used until setMaxParticles changes it; that method accepts 1 to 100000.
     */
    private static final int DEFAULT_MAX_PARTICLES = 10_000;
    /**
     * Subtracted from vy as GRAVITY_CONSTANT * dt per update, so its units follow whatever delta
     * is measured in.
     */
    private static final float GRAVITY_CONSTANT = 9.81f;
    /**
     * Every particle with collision on bounces off this one flat plane; no world geometry is
     * tested.
     */
    private static final float GROUND_Y = 0.0f;
    private static final float FRUSTUM_MARGIN = 16.0f; // extra margin for particles off-screen

    /**
     * Particle distribution patterns for burst emission.
     */
    public enum Distribution {
        /** All particles emit from origin (point) */
        POINT,
        /** Particles scattered within a sphere volume */
        SPHERE,
        /** Particles scattered within a box volume */
        BOX,
        /** Particles scattered within an upward cone */
        CONE,
        /** Particles scattered within a disc on the XZ plane */
        CIRCLE
    }

    /** Mutable internal record that tracks a single particle's physics state */
    private static final class ActiveParticle {
        /**
         * After construction only texture, gravity and collision are read from the template; all
         * other state is copied into the mutable fields.
         */
        final Particle template;     // immutable base properties (texture, gravity, collision)
        // Mutable simulation state
        double x, y, z;
        double vx, vy, vz;
        float lifetime;              // remaining life (mutable)
        /**
         * Divisor for the fade ratio. A particle with lifetime 0 or less is removed on its first
         * update, before this division is reached.
         */
        float initialLifetime;       // for alpha fade calculation
        float size;
        float initialSize;
        int color;
        int alpha;

        ActiveParticle(Particle p) {
            this.template = p;
            this.x = p.x(); this.y = p.y(); this.z = p.z();
            this.vx = p.vx(); this.vy = p.vy(); this.vz = p.vz();
            this.lifetime = p.lifetime();
            this.initialLifetime = p.lifetime();
            this.size = p.size();
            this.initialSize = p.size();
            this.color = p.color();
            // Alpha is the top byte of the ARGB color, and the mask undoes sign extension:
            // 0x80FF0000 gives 128 and 0xFF000000 gives 255. It is kept separately so the fade
            // always scales from the original alpha instead of compounding.
            this.alpha = (p.color() >> 24) & 0xFF;
        }
    }

    private final List<ActiveParticle> particles;
    private int maxParticles;
    private int reductionLevel;
    private int activeCount;
    private long emittedCount;
    private long deadCount;

    // Camera frustum for culling (set via updateFrustum, NaN = cull disabled)
    private float frustumMinX = Float.NaN;
    private float frustumMaxX = Float.NaN;
    private float frustumMinY = Float.NaN;
    private float frustumMaxY = Float.NaN;
    private float frustumMinZ = Float.NaN;
    private float frustumMaxZ = Float.NaN;
    private boolean frustumCullingEnabled = true;

    public ParticleSystemImpl() {
        this.particles = new ArrayList<>();
        this.maxParticles = DEFAULT_MAX_PARTICLES;
        this.reductionLevel = 0;
        this.activeCount = 0;
        this.emittedCount = 0;
        this.deadCount = 0;
    }

    // ── ParticleSystem API ───────────────────────────────────────

    @Override
    public void emit(Particle particle) {
        // Null particles are ignored and do not advance the reduction counter.
        if (particle == null) return;

        // Reduction: level N emits only every (N+1)-th particle
        int reductionDivisor = this.reductionLevel + 1;
        // The counter covers every non-null call, skipped ones included, and carries over across
        // calls and bursts. At level 2 calls 0, 3, 6, … are kept, one in three.
        if (this.emittedCount % reductionDivisor != 0) {
            this.emittedCount++;
            return; // skipped by reduction
        }
        this.emittedCount++;

        // At capacity the particle with the least remaining lifetime is evicted, which may not be
        // the one emitted first, and it counts as dead.
        if (this.particles.size() >= this.maxParticles) {
            // Find the oldest particle and remove it to make room
            ActiveParticle oldest = findOldest();
            if (oldest != null) {
                this.particles.remove(oldest);
                this.deadCount++;
            }
        }

        this.particles.add(new ActiveParticle(particle));
        this.activeCount = this.particles.size();
    }

    /**
     * Emit a burst of particles using a distribution pattern.
     *
     * @param distribution distribution pattern
     * @param base         base particle properties (position, color, texture)
     * @param count        number of particles to emit
     * @param param1       first shape parameter (sphere/circle radius, box half-size X, cone height)
     * @param param2       second shape parameter (box half-size Y, cone radius base)
     * @param param3       third shape parameter (box half-size Z)
     */
    public void emitBurst(Distribution distribution, Particle base, int count,
                          double param1, double param2, double param3) {
        // Each burst particle goes through emit, so reduction and the cap apply; at level 1 a
        // burst of 10 yields 5. A count of 0 or less emits nothing.
        for (int i = 0; i < count; i++) {
            emit(distribute(distribution, base, param1, param2, param3));
        }
    }

    /**
     * Spawn a particle at a random position within a distribution shape.
     */
    private Particle distribute(Distribution distribution, Particle base,
                                double param1, double param2, double param3) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        return switch (distribution) {
            // The base is returned unchanged, so every particle of the burst starts at the same
            // spot.
            case POINT -> base;

            case SPHERE -> {
                // Random point in the sphere via spherical coordinates
                double theta = rng.nextDouble() * 2.0 * Math.PI;     // azimuth
                // acos(2u - 1) spreads directions evenly over the sphere; a uniform phi would
                // bunch points at the poles.
                double phi = Math.acos(2.0 * rng.nextDouble() - 1.0); // polar
                double r = param1 * Math.cbrt(rng.nextDouble());     // cube root for uniform volume
                double dx = r * Math.sin(phi) * Math.cos(theta);
                double dy = r * Math.sin(phi) * Math.sin(theta);
                double dz = r * Math.cos(phi);
                yield base.withPosition(base.x() + dx, base.y() + dy, base.z() + dz);
            }

            case BOX -> {
                // Each param is a half-extent, so the offset lies in [-param, param) on that axis.
                double dx = (rng.nextDouble() - 0.5) * 2.0 * param1;
                double dy = (rng.nextDouble() - 0.5) * 2.0 * param2;
                double dz = (rng.nextDouble() - 0.5) * 2.0 * param3;
                yield base.withPosition(base.x() + dx, base.y() + dy, base.z() + dz);
            }

            case CONE -> {
                // Cone upward from origin
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double height = rng.nextDouble() * param1;           // cone height
                // Radius grows linearly with height, so points lie on the cone's surface. The apex
                // is at the origin and the widest ring (param2) is at height param1. Height is
                // uniform, so points are spread evenly in height rather than over area.
                double radius = (height / param1) * param2;         // param2 = base radius
                double dx = radius * Math.cos(angle);
                double dz = radius * Math.sin(angle);
                yield base.withPosition(base.x() + dx, base.y() + height, base.z() + dz);
            }

            case CIRCLE -> {
                double angle = rng.nextDouble() * 2.0 * Math.PI;
                double r = param1 * Math.sqrt(rng.nextDouble());     // sqrt for uniform area
                double dx = r * Math.cos(angle);
                double dz = r * Math.sin(angle);
                // Y stays at the base height; only X and Z are offset.
                yield base.withPosition(base.x() + dx, base.y(), base.z() + dz);
            }
        };
    }

    // ── LifecyclePhase ──────────────────────────────────────────

    @Override
    public void update(float delta) {
        // Clamp delta to prevent explosion from large time jumps
        float dt = Math.min(delta, 0.1f);

        // Iterator removal lets expired particles be dropped mid-loop without a
        // ConcurrentModificationException.
        Iterator<ActiveParticle> iter = this.particles.iterator();
        while (iter.hasNext()) {
            ActiveParticle p = iter.next();

            // -- Lifetime tracking --
            p.lifetime -= dt;
            // Expired particles are removed before any physics runs, so they do not move on their
            // final update.
            if (p.lifetime <= 0) {
                iter.remove();
                this.deadCount++;
                this.activeCount = this.particles.size();
                continue;
            }

            // -- Velocity decay (air resistance) --
            p.vx *= (1.0f - dt * 0.2f); // small drag coefficient
            // At the 0.1 step cap each update keeps 98% of the velocity on each axis.
            p.vy *= (1.0f - dt * 0.2f);
            p.vz *= (1.0f - dt * 0.2f);

            // -- Gravity --
            if (p.template.gravity()) {
            // Velocity changes before position, so gravity applied in this update already moves
            // the particle in this update.
            p.vy -= GRAVITY_CONSTANT * dt;
            }

            // -- Position update (Euler integration) --
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.z += p.vz * dt;

            // -- Ground collision --
            if (p.template.collision() && p.y <= GROUND_Y) {
                // The check runs after moving, so a particle that crossed the plane is snapped
                // back to y = 0 and reflected at half speed: a vy of -4 becomes +2.
                p.y = GROUND_Y;
                p.vy = -p.vy * 0.5;  // bounce back at half speed
                // A rebound slower than 0.1 is zeroed instead of reflected, leaving the particle
                // at rest on the plane for that update.
                if (Math.abs(p.vy) < 0.1f) {
                    p.vy = 0; // settle on ground
                }
            }

            // -- Alpha fade (last 20% of lifetime) --
            float lifeRatio = p.lifetime / p.initialLifetime;
            if (lifeRatio < 0.2f) {
                // An original alpha of 200 at lifeRatio 0.1 gives 200 * 0.5 = 100; the RGB bits
                // stay as they were.
                int fadeAlpha = (int) (p.alpha * (lifeRatio / 0.2f));
                fadeAlpha = Math.max(0, Math.min(255, fadeAlpha));
                p.color = (fadeAlpha << 24) | (p.color & 0x00FFFFFF);
            }

            // -- Size decay (shrink over lifetime) --
            float sizeMultiplier = 0.5f + lifeRatio * 0.5f; // starts at 100%, shrinks to 50%
            // At lifeRatio 0.5 the size is 75% of the initial value, and it nears 50% just before
            // expiry.
            p.size = p.initialSize * sizeMultiplier;
        }

        // Kept in sync so getActiveCount needs no pass over the list.
        this.activeCount = this.particles.size();
    }

    @Override
    public void render() {
        // Frustum test pass; particles outside the frustum are not acted on here
        if (frustumCullingEnabled) {
            for (ActiveParticle p : this.particles) {
                if (isOutsideFrustum(p)) {
                }
            }
        }
    }

    @Override
    public int getActiveCount() {
        return this.activeCount;
    }

    @Override
    public int getMaxParticles() {
        return this.maxParticles;
    }

    @Override
    public void setMaxParticles(int max) {
        // Values of 0 or less, or above 100000, are ignored without error.
        if (max > 0 && max <= 100_000) {
            this.maxParticles = max;
            // Remove excess particles if new max is lower
            while (this.particles.size() > max) {
                ActiveParticle oldest = findOldest();
                if (oldest != null) {
                    this.particles.remove(oldest);
                    this.deadCount++;
                }
            }
            this.activeCount = this.particles.size();
        }
    }

    @Override
    public void clear() {
        // Cleared particles are not added to deadCount.
        this.particles.clear();
        this.activeCount = 0;
    }

    @Override
    public void setReductionLevel(int level) {
        // Level 5 keeps one particle in six.
        this.reductionLevel = Math.max(0, Math.min(5, level));
    }

    /**
     * Get the current particle reduction level.
     *
     * @return the current reduction level
     */
    public int getReductionLevel() {
        return this.reductionLevel;
    }

    /**
     * Get the total number of particles emitted since creation.
     *
     * @return total emitted particles (including those skipped by reduction)
     */
    public long getEmittedCount() {
        return this.emittedCount;
    }

    /**
     * Get the total number of particles that have died (expired or evicted).
     *
     * @return total dead particle count
     */
    public long getDeadCount() {
        return this.deadCount;
    }

    /**
     * Enable or disable frustum culling.
     */
    public void setFrustumCullingEnabled(boolean enabled) {
        this.frustumCullingEnabled = enabled;
    }

    /**
     * Check whether frustum culling is enabled.
     */
    public boolean isFrustumCullingEnabled() {
        return this.frustumCullingEnabled;
    }

    /**
     * Update the camera frustum bounds for particle culling.
     * Each bound is widened by {@value FRUSTUM_MARGIN} units.
     */
    public void updateFrustum(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        // minX 10 and maxX 50 become -6 and 66.
        this.frustumMinX = minX - FRUSTUM_MARGIN;
        this.frustumMaxX = maxX + FRUSTUM_MARGIN;
        this.frustumMinY = minY - FRUSTUM_MARGIN;
        this.frustumMaxY = maxY + FRUSTUM_MARGIN;
        this.frustumMinZ = minZ - FRUSTUM_MARGIN;
        this.frustumMaxZ = maxZ + FRUSTUM_MARGIN;
    }

    /**
     * Clear frustum bounds (disables culling).
     */
    public void clearFrustum() {
        // isOutsideFrustum checks only a NaN minX to skip the test.
        this.frustumMinX = Float.NaN;
        this.frustumMaxX = Float.NaN;
        this.frustumMinY = Float.NaN;
        this.frustumMaxY = Float.NaN;
        this.frustumMinZ = Float.NaN;
        this.frustumMaxZ = Float.NaN;
    }

    /**
     * Check if a particle is outside the camera frustum.
     */
    private boolean isOutsideFrustum(ActiveParticle p) {
        // Only frustumMinX is tested for NaN; updateFrustum and clearFrustum always set all six
        // bounds together.
        if (Float.isNaN(frustumMinX)) return false; // culling disabled
        return p.x < frustumMinX || p.x > frustumMaxX
                || p.y < frustumMinY || p.y > frustumMaxY
                || p.z < frustumMinZ || p.z > frustumMaxZ;
    }

    /**
     * Find the oldest (lowest remaining lifetime) particle.
     */
    private ActiveParticle findOldest() {
        // "Oldest" means least remaining lifetime, not earliest emitted. Ties keep the earlier
        // list entry, and an empty list gives null.
        ActiveParticle oldest = null;
        float minLifetime = Float.MAX_VALUE;
        for (ActiveParticle p : this.particles) {
            if (p.lifetime < minLifetime) {
                minLifetime = p.lifetime;
                oldest = p;
            }
        }
        return oldest;
    }

    /**
     * Get a snapshot of all active particles.
     * Generates {@link Particle} copies with current simulation state.
     *
     * @return list of particle snapshots
     */
    public List<Particle> snapshotParticles() {
        List<Particle> snapshot = new ArrayList<>(this.particles.size());
        for (ActiveParticle ap : this.particles) {
            // Lifetime here is the remaining lifetime, and color carries the faded alpha; each
            // call allocates new records.
            snapshot.add(new Particle(
                    ap.x, ap.y, ap.z,
                    ap.vx, ap.vy, ap.vz,
                    ap.lifetime, ap.size, ap.color,
                    ap.template.texture(),
                    ap.template.gravity(),
                    ap.template.collision()));
        }
        return snapshot;
    }
}
