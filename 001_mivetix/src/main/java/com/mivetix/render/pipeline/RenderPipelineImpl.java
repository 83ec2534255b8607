/*
 * Runs one frame through a fixed chain of render stages and counts the draw calls it issues.
 * beginFrame clears the render queue, resets the count and opens a "frame" profiler scope. Each
 * submit step does nothing unless a frame is active. Each one opens its own profiler scope, does
 * its work, closes the scope and moves currentStage on to the next stage. endFrame closes the
 * "frame" scope. The intended order is beginFrame, culling, opaque, transparent, particles,
 * entities, UI, post-processing, endFrame. Post-processing reads an immutable settings record that
 * callers swap out as a whole.
 */
package com.mivetix.render.pipeline;

import com.mivetix.api.render.pipeline.RenderPipeline;
import com.mivetix.api.render.pipeline.RenderStage;
import com.mivetix.api.render.queue.RenderCommand;
import com.mivetix.render.batch.GpuBatcherImpl;
import com.mivetix.render.lighting.LightingEngineImpl;
import com.mivetix.render.particle.ParticleSystemImpl;
import com.mivetix.render.profiler.PerformanceProfiler;
import com.mivetix.render.queue.RenderQueueImpl;

public class RenderPipelineImpl implements RenderPipeline {

    /**
     * Immutable, so each with method returns a new copy with one value changed, or with the bloom
     * flag and threshold changed together. The no-argument constructor gives neutral brightness,
     * contrast and saturation of 1, with bloom off and threshold 0.8. applyPostProcessing treats
     * those values as nothing to do, and it never looks at the threshold.
     */
    public record PostProcessSettings(
        float brightness,
        float contrast,
        float saturation,
        boolean bloom,
        float bloomThreshold) {

        public PostProcessSettings() {
            this(1.0f, 1.0f, 1.0f, false, 0.8f);
        }

        public PostProcessSettings withBrightness(float brightness) {
            return new PostProcessSettings(brightness, contrast, saturation, bloom, bloomThreshold);
        }

        public PostProcessSettings withContrast(float contrast) {
            return new PostProcessSettings(brightness, contrast, saturation, bloom, bloomThreshold);
        }

        public PostProcessSettings withSaturation(float saturation) {
            return new PostProcessSettings(brightness, contrast, saturation, bloom, bloomThreshold);
        }

        public PostProcessSettings withBloom(boolean bloom, float bloomThreshold) {
            return new PostProcessSettings(brightness, contrast, saturation, bloom, bloomThreshold);
        }
    }

    private final RenderQueueImpl renderQueue;
    private final GpuBatcherImpl batcher;
    private final ParticleSystemImpl particles;
    private final LightingEngineImpl lighting;
    private final PerformanceProfiler profiler;

    /**
     * Read on every submitPostProcessing, so it must not be null when that runs; the setter does
     * not check.
     */
    private PostProcessSettings postSettings;
    /**
     * Starts and ends at DONE; each submit step sets its own stage on entry and the following
     * stage on exit.
     */
    private RenderStage currentStage;
    /**
     * Reset only in beginFrame, so the total from the last frame stays readable after endFrame.
     */
    private int drawCallCount;
    /**
     * Kept from beginFrame so that submitParticles can advance particles by the frame's time step.
     */
    private float currentDeltaTime;
    private boolean frameActive;

    public RenderPipelineImpl(
            RenderQueueImpl renderQueue,
            GpuBatcherImpl batcher,
            ParticleSystemImpl particles,
            LightingEngineImpl lighting,
            PerformanceProfiler profiler) {
        this.renderQueue = renderQueue;
        this.batcher = batcher;
        this.particles = particles;
        this.lighting = lighting;
        this.profiler = profiler;
        this.postSettings = new PostProcessSettings();
        this.currentStage = RenderStage.DONE;
        this.drawCallCount = 0;
        this.frameActive = false;
    }

    public void setPostProcessSettings(PostProcessSettings settings) { this.postSettings = settings; }
    public PostProcessSettings getPostProcessSettings() { return postSettings; }

    @Override
    public void beginFrame(float deltaTime) {
        // Ending an open frame first pops its "frame" scope before a new one is pushed, which
        // keeps profiler pushes and pops balanced.
        if (frameActive) {
            endFrame();
        }
        frameActive = true;
        currentDeltaTime = deltaTime;
        drawCallCount = 0;
        currentStage = RenderStage.CULLING;
        profiler.beginFrame();
        profiler.push("frame");
        // Anything enqueued before this call is dropped, so commands must be enqueued between
        // beginFrame and submitCulling.
        renderQueue.clear();
    }

    @Override
    public void submitCulling() {
        if (!frameActive) return;
        profiler.push("culling");
        currentStage = RenderStage.CULLING;
        // sort is the only step that fills the lists read by opaqueCommands and
        // transparentCommands. If culling is skipped after the clear, the opaque and transparent
        // steps find no commands.
        renderQueue.sort();
        profiler.pop();
        currentStage = RenderStage.OPAQUE;
    }

    @Override
    public void submitOpaque() {
        if (!frameActive) return;
        profiler.push("opaque");
        currentStage = RenderStage.OPAQUE;
        batcher.begin();
        // One flush and one counted draw call per command, so three opaque commands add 3.
        for (var cmd : renderQueue.opaqueCommands()) {
            batcher.flush();
            drawCallCount++;
        }
        batcher.end();
        profiler.pop();
        currentStage = RenderStage.TRANSPARENT;
    }

    @Override
    public void submitTransparent() {
        if (!frameActive) return;
        profiler.push("transparent");
        currentStage = RenderStage.TRANSPARENT;
        batcher.begin();
        for (var cmd : renderQueue.transparentCommands()) {
            batcher.flush();
            drawCallCount++;
        }
        batcher.end();
        profiler.pop();
        currentStage = RenderStage.PARTICLES;
    }

    @Override
    public void submitParticles() {
        if (!frameActive) return;
        profiler.push("particles");
        currentStage = RenderStage.PARTICLES;
        particles.update(currentDeltaTime);
        particles.render();
        // Adds the particle count after the update, so 50 live particles add 50.
        drawCallCount += particles.getActiveCount();
        profiler.pop();
        currentStage = RenderStage.ENTITIES;
    }

    @Override
    public void submitEntities() {
        if (!frameActive) return;
        profiler.push("entities");
        currentStage = RenderStage.ENTITIES;
        // The entity stage always counts as exactly one draw call.
        drawCallCount++;
        profiler.pop();
        currentStage = RenderStage.UI;
    }

    @Override
    public void submitUi() {
        if (!frameActive) return;
        profiler.push("ui");
        currentStage = RenderStage.UI;
        // The UI gets a single begin, flush and end and adds nothing to the count.
        batcher.begin();
        batcher.flush();
        batcher.end();
        profiler.pop();
        currentStage = RenderStage.POST_PROCESS;
    }

    @Override
    public void submitPostProcessing() {
        if (!frameActive) return;
        profiler.push("post_process");
        currentStage = RenderStage.POST_PROCESS;
        applyPostProcessing();
        // Post-processing always adds one draw call, and bloom adds another inside
        // applyPostProcessing, so bloom on gives +2.
        drawCallCount++;
        profiler.pop();
        currentStage = RenderStage.DONE;
    }

    @Override
    public void endFrame() {
        if (!frameActive) return;
        profiler.pop(); // pop "frame"
        profiler.endFrame();
        currentStage = RenderStage.DONE;
        frameActive = false;
    }

    @Override
    public void shutdown() {
        // The open frame is closed first so its profiler scopes end before the subsystems are
        // cleared.
        if (frameActive) endFrame();
        renderQueue.clear();
        batcher.flush();
        particles.clear();
        lighting.clearLights();
    }

    @Override
    public RenderStage currentStage() { return currentStage; }

    @Override
    public int drawCallCount() { return drawCallCount; }

    private void applyPostProcessing() {
        // The floats are compared exactly, so a brightness of 0.9999f already takes the full path.
        if (!postSettings.bloom && postSettings.brightness == 1.0f
                && postSettings.contrast == 1.0f && postSettings.saturation == 1.0f) {
            return; // No post-processing needed
        }
        // Color grading matrix computation
        // Brightness, contrast, saturation adjustments
        computeColorGradingMatrix(
                postSettings.brightness, postSettings.contrast, postSettings.saturation);

        // Bloom counts as one extra draw call
        if (postSettings.bloom) {
            drawCallCount++;
        }
    }

    /**
     * Returns three rows of four floats. The fourth column holds the offset. With defaults
     * (1, 1, 1) the weights are 0, the diagonal is 1 and the offset is 0, giving identity rows.
     * With saturation 0 and the rest at 1, every row is (0.3086, 0.6094, 0.0820), so each channel
     * is weighted by luminance.
     */
    public static float[] computeColorGradingMatrix(float brightness, float contrast, float saturation) {
        float b = brightness;
        float c = contrast;
        float s = saturation;
        // Half the contrast loss: contrast 1 gives 0 and contrast 2 gives -0.5.
        float t = (1.0f - c) / 2.0f;

        // Row-major 3×4 layout, where index = 4 * row + column.
        float[] matrix = new float[12];
        // Saturation weights per color channel
        float sr = (1.0f - s) * 0.3086f;
        float sg = (1.0f - s) * 0.6094f;
        float sb = (1.0f - s) * 0.0820f;

        // Saturation + Contrast + Brightness composite
        matrix[0] = c * (sr + s); matrix[1] = c * sg;       matrix[2] = c * sb;       matrix[3] = 0.0f;
        matrix[4] = c * sr;       matrix[5] = c * (sg + s); matrix[6] = c * sb;       matrix[7] = 0.0f;
        matrix[8] = c * sr;       matrix[9] = c * sg;       matrix[10] = c * (sb + s); matrix[11] = 0.0f;

        // Brightness constant term, in the fourth column only
        for (int i = 3; i < 12; i += 4) {
            matrix[i] += t + b - 1.0f;
        }

        return matrix;
    }
}
