package com.mivetix.api.render.pipeline;

/**
 * Runs one frame through its stages: beginFrame, the submit calls in stage order, endFrame.
 */
public interface RenderPipeline {

    void beginFrame(float deltaTime);

    void submitCulling();

    void submitOpaque();

    void submitTransparent();

    void submitParticles();

    void submitEntities();

    void submitUi();

    void submitPostProcessing();

    void endFrame();

    void shutdown();

    RenderStage currentStage();

    int drawCallCount();
}
