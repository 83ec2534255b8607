package com.mivetix.api.render.batch;

/**
 * Collects 2D draw calls between begin and end and groups them into as few batches as it can.
 */
public interface GpuBatcher {

    void begin();

    void end();

    void flush();

    void drawRect(int x, int y, int w, int h, int color);

    void drawText(String text, int x, int y, int color);

    void drawTexture(int x, int y, int w, int h, float u0, float v0, float u1, float v1, int textureId);

    int batchCount();

    int vertexCount();

    boolean supportsInstancing();

    void setMaxBatchSize(int size);
}
