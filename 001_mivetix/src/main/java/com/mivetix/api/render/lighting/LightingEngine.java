package com.mivetix.api.render.lighting;

/**
 * Keeps the lights of the scene: the sun, ambient light and dynamic lights.
 */
public interface LightingEngine {

    enum LightType { DIRECTIONAL, POINT, SPOT, AMBIENT }

    /** Position in world units, color channels 0 to 1, radius in blocks. */
    record Light(long id, LightType type, double x, double y, double z, float r, float g, float b,
                 float intensity, float radius, boolean castsShadows) {
    }

    void addLight(Light light);

    void removeLight(long id);

    void clearLights();

    /** Red, green and blue of the ambient light. */
    float[] getAmbient();

    void setAmbient(float r, float g, float b);

    int getShadowQuality();

    void setShadowQuality(int quality);

    int getLightCount();

    void tick(float delta);

    boolean isShadowsEnabled();

    Light getDirectionalLight();

    void setSkyLight(float angleHoriz, float angleVertic, float r, float g, float b);
}
