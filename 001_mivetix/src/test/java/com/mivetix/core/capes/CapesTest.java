/*
 * Follows one cape through the running core. The registry refuses a second cape with the same id
 * and filters capes by type, and diagnostics count registrations per type. An ownership manager
 * maps the cape to one player, the animation manager keeps a speed for each cape, and the renderer
 * draws only capes that have been made visible.
 */
package com.mivetix.core.capes;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CapesTest {

    @TempDir
    Path configDir;

    @Test
    void aCapeIsRegisteredOwnedAnimatedAndRenderedThroughTheRunningCore() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var registry = core.services().require(CapeRegistry.class);
            var cape = new CapeRegistry.Cape("c-fire", "Fire", "animated", "fire.png", "studio", true);
            assertTrue(registry.register(cape));
            // Registration is keyed by id alone: a different cape reusing the id is refused, and
            // the first cape stays.
            assertFalse(registry.register(new CapeRegistry.Cape("c-fire", "Other", "static", "x.png", "x", false)));
            assertEquals(List.of(cape), registry.findByType("animated"));
            // The count of 1 appears only after this explicit call, so register itself does not
            // record into this service.
            core.services().require(CapeDiagnostics.class).recordRegistration(cape.id(), cape.type());
            assertEquals(Map.of("animated", 1L), core.services().require(CapeDiagnostics.class).registrationsByType());

            // The ownership manager is built directly instead of being taken from the core, so its
            // state belongs to this test alone.
            var ownership = new CapeOwnershipManager();
            ownership.assignCape("p-1", cape.id());
            assertTrue(ownership.hasCape("p-1", cape.id()));
            assertEquals("p-1", ownership.capeOwner(cape.id()));
            // Removal by a player who does not own the cape fails and leaves the owner in place.
            assertFalse(ownership.removeCape("p-2", cape.id()));
            assertTrue(ownership.removeCape("p-1", cape.id()));
            assertNull(ownership.capeOwner(cape.id()));

            var animation = core.services().require(CapeAnimationManager.class);
            animation.setAnimation(cape.id(), "flutter");
            // A newly set animation starts at speed 1.0.
            assertEquals(1.0, animation.animationSpeed(cape.id()));
            animation.setAnimationSpeed(cape.id(), 2.5);
            animation.setAnimation(cape.id(), "wave");
            assertEquals(2.5, animation.animationSpeed(cape.id()), "a new animation keeps the speed");
            animation.removeAnimation(cape.id());
            assertFalse(animation.isAnimated(cape.id()));
            // Once the animation is removed, the speed reads 0.0 rather than the last value that
            // was set.
            assertEquals(0.0, animation.animationSpeed(cape.id()));

            var renderer = core.services().require(CapeRenderer.class);
            assertFalse(renderer.isVisible(cape.id()), "hidden until shown");
            renderer.setVisible(cape.id(), true);
            // A visible id renders; a null id returns false and is not added to the active set,
            // which then holds only this cape.
            assertTrue(renderer.render(cape.id(), 12));
            assertFalse(renderer.render(null, 1));
            assertEquals(Set.of(cape.id()), renderer.activeRenders());
        } finally {
            core.shutdown();
        }
    }
}
