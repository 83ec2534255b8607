/*
 * Runs builds through the CI/CD service. A triggered build passes its stages, and its artifact is
 * signed and verified with a key that can be rotated. The build is then promoted through the
 * environments in order, with rollback. A second test injects a runner whose tests fail, showing
 * that the pipeline stops at that stage and the build cannot be promoted.
 */
package com.mivetix.core.cicd;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CICDManagerTest {

    @TempDir
    Path configDir;

    @Test
    void buildRunsItsStagesIsSignedAndPromotedThroughTheEnvironments() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CICDManager cicd = core.services().require(CICDManager.class);
            BuildRecord build = cicd.triggerBuild("main", "4f2a9c1");
            assertEquals("success", build.status());
            BuildStatus status = cicd.getBuildStatus(build.buildId());
            // A finished build reports analysis as its current stage and has no failed stage.
            assertEquals("analysis", status.currentStage());
            assertNull(status.failedStage());
            assertTrue(cicd.getPipelineLog(build.buildId()).stream().anyMatch(l -> l.endsWith("Artifact packaged successfully")));
            ArtifactSigner signer = cicd.getArtifactSigner();
            byte[] jar = "client.jar".getBytes(StandardCharsets.UTF_8);
            SignatureResult signature = signer.signArtifact(build.buildId(), jar);
            assertTrue(signer.verifySignature(jar, signature.signature()));
            assertFalse(signer.verifySignature("client.jar!".getBytes(StandardCharsets.UTF_8), signature.signature()));
            // A plain SHA-256 digest of the bytes is not accepted as a signature.
            assertFalse(signer.verifySignature(jar, MessageDigest.getInstance("SHA-256").digest(jar)), "a bare hash");
            assertTrue(signer.rotateSigningKey());
            // Rotation replaces the key, so signatures made before it no longer verify.
            assertFalse(signer.verifySignature(jar, signature.signature()), "signed with the retired key");

            // Promotion follows the environment order: staging is refused until the build has
            // reached dev.
            assertFalse(cicd.promoteArtifact(build.buildId(), "staging"));
            assertTrue(cicd.promoteArtifact(build.buildId(), "dev"));
            assertTrue(cicd.promoteArtifact(build.buildId(), "staging"));
            BuildRecord next = cicd.triggerBuild("main", "77be310");
            assertTrue(cicd.promoteArtifact(next.buildId(), "dev"));
            assertTrue(cicd.rollbackDeployment("dev"));
            // Dev's history now holds three entries: the first build, the next build and the
            // rollback. The rollback records the first build again, at index 2.
            assertEquals(build.buildId(), cicd.getDeploymentHistory("dev").get(2).buildId());
            // Promotion to qa is refused even though this build has already reached staging.
            assertFalse(cicd.promoteArtifact(build.buildId(), "qa"));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aFailingStageStopsThePipelineAndFailsTheBuild() {
        // Overrides only runTests, returning results that the pipeline treats as a failing test
        // stage.
        BuildRunner failingTests = new BuildRunner() {
            @Override
            public TestResults runTests(String buildId) {
                return new TestResults(3, 2, 1, 0, 10L);
            }
        };
        CICDDiagnostics diagnostics = new CICDDiagnostics();
        // The same runner goes to both the executor and the manager, and the diagnostics instance
        // is kept so the report can be read afterward.
        CICDManager cicd = new CICDManager(new PipelineExecutor(failingTests), failingTests, new ArtifactSigner(),
                new EnvironmentPromoter(), diagnostics);
        BuildRecord build = cicd.triggerBuild("dev", "abc");

        assertEquals("failed", build.status());
        assertEquals("test", cicd.getBuildStatus(build.buildId()).failedStage());
        assertFalse(cicd.promoteArtifact(build.buildId(), "dev"));
        CICDReport report = diagnostics.generateReport();
        assertEquals(1, report.failedBuilds());
        // The report counts builds per branch, here one build for dev.
        assertEquals(Map.of("dev", 1L), report.buildsByBranch());
    }
}
