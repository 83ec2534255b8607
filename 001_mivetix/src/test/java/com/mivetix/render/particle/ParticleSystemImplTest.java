/*
 * Checks that reduction level 1 keeps 5 of a burst of 10, that a cap of 2 makes room by dropping
 * the shortest-lived particle, and that a particle at ground level bounces.
 */
package com.mivetix.render.particle;

import com.mivetix.api.render.particle.ParticleSystem.Particle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ParticleSystemImplTest {

    private static Particle particle(float lifetime) {
        return new Particle(0, 0, 0, 0, -4, 0, lifetime, 1f, 0xC8FFFFFF, "dust", false, true);
    }

    @Test
    void reductionSkipsEmitsCapEvictsShortestLivedAndGroundBounces() {
        ParticleSystemImpl particles = new ParticleSystemImpl();
        particles.setReductionLevel(1);
        particles.emitBurst(ParticleSystemImpl.Distribution.SPHERE, particle(5f), 10, 2, 0, 0);
        assertEquals(5, particles.getActiveCount());

        particles.clear();
        particles.setReductionLevel(0);
        particles.setMaxParticles(2);
        particles.emit(particle(3f));
        particles.emit(particle(1f));
        particles.emit(particle(2f));
        assertEquals(2, particles.getActiveCount());
        assertTrue(particles.snapshotParticles().stream().noneMatch(p -> p.lifetime() == 1f));

        // Each particle starts at y 0 moving down at 4, so this step would take it below 0; the
        // update holds it at 0 and turns its vertical speed upward.
        particles.update(0.1f);
        Particle bounced = particles.snapshotParticles().get(0);
        assertEquals(0.0, bounced.y());
        assertTrue(bounced.vy() > 0);
    }
}
