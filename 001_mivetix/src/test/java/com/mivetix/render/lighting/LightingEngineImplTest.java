/*
 * Checks the lighting engine's limit of 16 lights, its handling of the one directional light and
 * the shadow settings. The engine starts with its own sun, so the sun, one spot and the fourteen
 * point lights with ids -2 to -15 make 16.
 */
package com.mivetix.render.lighting;

import com.mivetix.api.render.lighting.LightingEngine.Light;
import com.mivetix.api.render.lighting.LightingEngine.LightType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LightingEngineImplTest {

    private static Light light(long id, LightType type) {
        return new Light(id, type, 0, 0, 0, 1f, 1f, 1f, 1f, 8f, false);
    }

    @Test
    void fullEngineDropsOldestPointLightAndTheSunIsOnlyReplaced() {
        LightingEngineImpl lighting = new LightingEngineImpl();
        long sun = lighting.getDirectionalLight().id();
        lighting.addLight(light(-1, LightType.SPOT));
        for (long id = -2; id >= -15; id--) {
            lighting.addLight(light(id, LightType.POINT));
        }
        assertEquals(16, lighting.getLightCount());
        // A further light keeps the count at 16 by dropping the oldest point light, -2, while the
        // spot light -1 stays.
        lighting.addLight(light(-16, LightType.POINT));
        assertEquals(16, lighting.getLightCount());
        assertTrue(lighting.getAllLights().stream().noneMatch(l -> l.id() == -2));
        assertTrue(lighting.getAllLights().stream().anyMatch(l -> l.id() == -1));

        // Removing the sun is ignored, a new directional light replaces it instead of adding one,
        // and clearing leaves one light.
        lighting.removeLight(sun);
        assertEquals(16, lighting.getLightCount());
        lighting.addLight(light(-17, LightType.DIRECTIONAL));
        assertEquals(16, lighting.getLightCount());
        assertEquals(-17, lighting.getDirectionalLight().id());
        lighting.clearLights();
        assertEquals(1, lighting.getLightCount());

        lighting.setShadowQuality(7);
        assertEquals(2048, lighting.getShadowMapResolution());
        lighting.setShadowQuality(-1);
        assertFalse(lighting.isShadowsEnabled());
    }
}
