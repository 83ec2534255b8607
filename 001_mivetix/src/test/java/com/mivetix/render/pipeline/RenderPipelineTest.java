/*
 * Runs the bootstrapped render services together: one full frame through every pipeline stage, two
 * short frames that age a particle out, then the lighting engine, texture manager and batcher from
 * the same registry. Two smaller tests check the colour-grading matrix and that reloading shaders
 * keeps the bound shader. The render system is initialised with its context before any frame
 * starts.
 */
package com.mivetix.render.pipeline;

import com.mivetix.api.render.lighting.LightingEngine.Light;
import com.mivetix.api.render.lighting.LightingEngine.LightType;
import com.mivetix.api.render.particle.ParticleSystem.Particle;
import com.mivetix.api.render.pipeline.RenderStage;
import com.mivetix.api.render.queue.RenderCommand;
import com.mivetix.api.render.queue.RenderCommand.RenderType;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.render.api.RenderContextImpl;
import com.mivetix.render.api.RenderSystemImpl;
import com.mivetix.render.batch.GpuBatcherImpl;
import com.mivetix.render.lighting.LightingEngineImpl;
import com.mivetix.render.particle.ParticleSystemImpl;
import com.mivetix.render.profiler.PerformanceProfiler;
import com.mivetix.render.queue.RenderQueueImpl;
import com.mivetix.render.shader.ShaderManager;
import com.mivetix.render.texture.TextureManagerImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RenderPipelineTest {

    @TempDir
    Path dir;

    /**
     * Each command gets a fresh id from the queue's shared counter; distance feeds the sort, and
     * the last flag sends a command to the transparent list whatever its type.
     */
    private static RenderCommand command(RenderType type, double distance, boolean translucent) {
        return new RenderCommand(RenderQueueImpl.nextId(), type, distance, 0, translucent);
    }

    @Test
    void framesRunQueuedCommandsByStageWithLightsParticlesTexturesAndBatches() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var services = core.services();
            RenderSystemImpl system = services.require(RenderSystemImpl.class);
            system.init(services.require(RenderContextImpl.class));
            assertTrue(system.isInitialized());

            RenderPipelineImpl pipeline = services.require(RenderPipelineImpl.class);
            RenderQueueImpl queue = services.require(RenderQueueImpl.class);
            ParticleSystemImpl particles = services.require(ParticleSystemImpl.class);
            // Lifetime 0.12 against frames of 0.05: after one frame 0.05 has passed and it is
            // drawn, after three frames 0.15 has passed and it is dead.
            particles.emit(new Particle(0, 5, 0, 0, 0, 0, 0.12f, 1f, 0xFFFFFFFF, "spark", true, false));

            pipeline.beginFrame(0.05f);
            queue.enqueue(command(RenderType.SOLID, 10, false));
            queue.enqueue(command(RenderType.SOLID, 30, false));
            queue.enqueue(command(RenderType.TRANSPARENT, 5, false));
            queue.enqueue(command(RenderType.CUTOUT, 2, true));
            // Culling leaves the queue sorted and the stage at OPAQUE. Both solid commands come
            // farthest first. In the transparent list the translucent cutout at 2 precedes the
            // transparent command at 5, because render type is compared before distance.
            pipeline.submitCulling();
            assertEquals(RenderStage.OPAQUE, pipeline.currentStage());
            assertEquals(List.of(30.0, 10.0), queue.opaqueCommands().stream().map(RenderCommand::distanceToCamera).toList());
            assertEquals(List.of(2.0, 5.0), queue.transparentCommands().stream().map(RenderCommand::distanceToCamera).toList());
            pipeline.submitOpaque();
            pipeline.submitTransparent();
            pipeline.submitParticles();
            pipeline.submitEntities();
            pipeline.submitUi();
            pipeline.submitPostProcessing();
            pipeline.endFrame();
            // 2 opaque + 2 transparent + 1 live particle + entities + post-processing
            assertEquals(7, pipeline.drawCallCount());
            // The profiler must list each stage's section in submission order, with the enclosing
            // frame section last.
            assertEquals(List.of("frame/culling", "frame/opaque", "frame/transparent", "frame/particles",
                            "frame/entities", "frame/ui", "frame/post_process", "frame"),
                    List.copyOf(services.require(PerformanceProfiler.class).lastFrameSections().keySet()));

            for (int i = 0; i < 2; i++) {
                pipeline.beginFrame(0.05f);
                pipeline.submitCulling();
                pipeline.submitParticles();
                pipeline.endFrame();
            }
            assertEquals(0, particles.getActiveCount());
            assertEquals(1, particles.getDeadCount());

            LightingEngineImpl lighting = services.require(LightingEngineImpl.class);
            lighting.addLight(new Light(900, LightType.POINT, 0, 64, 0, 0f, 0f, 1f, 1f, 8f, false));
            assertEquals(2, lighting.getLightCount());
            // The two sample points lie 1 and 100 from the light along the last coordinate, and
            // component 2 must be larger for the nearer one.
            float[] near = lighting.computeLightContribution(0, 64, 1);
            float[] far = lighting.computeLightContribution(0, 64, 100);
            assertTrue(near[2] > far[2]);
            double sunY = lighting.getDirectionalLight().y();
            // Advancing time moves the directional light, so its y must differ from the value read
            // before.
            lighting.tick(6000);
            assertNotEquals(sunY, lighting.getDirectionalLight().y());
            lighting.removeLight(900);
            assertEquals(1, lighting.getLightCount());

            TextureManagerImpl textures = services.require(TextureManagerImpl.class);
            int stone = textures.load("textures/block/stone.png");
            // Loading the same path again returns the id already held instead of creating a second
            // texture.
            assertEquals(stone, textures.load("textures/block/stone.png"));
            textures.bind(stone);
            assertEquals(stone, textures.getCurrentBound());
            assertEquals(87381L * 4, textures.get(stone).sizeBytes());
            // Unloading the bound texture also resets the binding to -1 and frees its memory,
            // leaving the manager empty.
            textures.unload(stone);
            assertEquals(-1, textures.getCurrentBound());
            assertEquals(0, textures.getTextureCount());
            assertEquals(0.0, textures.getMemoryUsageMb());

            GpuBatcherImpl batcher = services.require(GpuBatcherImpl.class);
            batcher.begin();
            batcher.drawRect(0, 0, 4, 4, 0xFFFF0000);
            batcher.drawRect(8, 0, 4, 4, 0xFF0000FF);
            batcher.drawRect(4, 0, 4, 4, 0xFFFF0000);
            batcher.drawRect(12, 0, 4, 4, 0xFFFF0000);
            batcher.end();
            assertEquals(2, batcher.batchCount());
        } finally {
            core.shutdown();
        }
    }

    /**
     * Sums one row of a 4x4 matrix stored row by row, which is what that row yields for an input
     * whose four components are all 1.
     */
    private static float white(float[] matrix, int row) {
        return matrix[row * 4] + matrix[row * 4 + 1] + matrix[row * 4 + 2] + matrix[row * 4 + 3];
    }

    @Test
    void colorGradingKeepsWhiteGreyWithoutSaturationAndHalvesItAroundTheMiddle() {
        // With 1, 1, 0 each row sums to 1, so white stays white; with 1, 0.5, 1 each sums to 0.75,
        // halfway between white's 1 and the middle 0.5.
        float[] grey = RenderPipelineImpl.computeColorGradingMatrix(1f, 1f, 0f);
        float[] contrast = RenderPipelineImpl.computeColorGradingMatrix(1f, 0.5f, 1f);
        for (int row = 0; row < 3; row++) {
            assertEquals(1f, white(grey, row), 1e-4f);
            assertEquals(0.75f, white(contrast, row), 1e-4f);
        }
    }

    @Test
    void aReloadBuildsTheShadersAgainAndKeepsTheActiveOneBound() {
        ShaderManager shaders = new ShaderManager();
        shaders.create("sky", "void main() {}", "void main() {}");
        shaders.bind(shaders.require("sky"));
        // After the rebuild the name must still resolve to the active shader object, and that
        // shader must still be bound.
        shaders.reloadAll();
        assertSame(shaders.require("sky"), shaders.activeShader());
        assertTrue(shaders.activeShader().isBound());
    }
}
