package com.mivetix.api.render.particle;

/**
 * Simulates short-lived particles: emitted, moved each update, and removed when their life runs out.
 */
public interface ParticleSystem {

    /** Lifetime in seconds; color is ARGB. */
    record Particle(double x, double y, double z, double vx, double vy, double vz, float lifetime,
                    float size, int color, String texture, boolean gravity, boolean collision) {

        public Particle withPosition(double x, double y, double z) {
            return new Particle(x, y, z, vx, vy, vz, lifetime, size, color, texture, gravity, collision);
        }
    }

    void emit(Particle particle);

    void update(float delta);

    void render();

    int getActiveCount();

    int getMaxParticles();

    void setMaxParticles(int max);

    void clear();

    void setReductionLevel(int level);
}
