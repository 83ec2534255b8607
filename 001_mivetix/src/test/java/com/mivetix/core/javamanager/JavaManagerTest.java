/*
 * Checks Java runtime handling through the core: discovery of the running JDK and the others on
 * the machine, runtime selection, download from a mirror set on the download engine, and
 * verification by file presence. Separate tests cover the SHA-256 checker and the rules matching
 * game versions to Java feature releases.
 */
package com.mivetix.core.javamanager;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JavaManagerTest {

    @TempDir
    Path dir;

    @Test
    void findsThisJdkPicksItForAVersionAndVerifiesADownloadedRuntime() throws Exception {
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        String tmp = System.getProperty("java.io.tmpdir");
        // The temp directory is redirected so the downloaded runtime lands in this test's
        // directory as hero-java-17; finally restores the old value.
        System.setProperty("java.io.tmpdir", dir.toString());
        byte[] runtime = "a Java 17 runtime archive".getBytes(StandardCharsets.UTF_8);
        MiveTix core = MiveTix.bootstrap();
        try (FileServer mirror = new FileServer(Map.of("/java/17", runtime))) {
            JavaDiscoveryService java = core.services().require(JavaDiscoveryService.class);
            List<JavaRuntime> found = java.discoverRuntimes();
            // The running JVM is listed first, with java.home as its path and java.version as its
            // version.
            JavaRuntime running = found.get(0);
            assertEquals(System.getProperty("java.home"), running.path());
            assertEquals(System.getProperty("java.version"), running.version());
            assertEquals(found.size(), found.stream().map(JavaRuntime::path).distinct().count());
            // The test requires a second JDK under /usr/lib/jvm/, and its reported version must
            // match the JAVA_VERSION line of that JDK's release file.
            JavaRuntime system = found.stream().filter(r -> r != running && r.path().startsWith("/usr/lib/jvm/"))
                    .findFirst().orElseThrow(() -> new AssertionError("the system JDK beside this one: " + found));
            assertTrue(Files.readString(Path.of(system.path(), "release"))
                    .contains("JAVA_VERSION=\"" + system.version() + "\""), system.version());
            assertEquals(running, java.selectRuntime("1.21", "fabric"));
            assertTrue(java.verifyRuntime(running.id()));

            // The mirror URL plus the version gives /java/17, which is served; /java/99 is not, so
            // that download fails.
            java.downloadEngine().setMirrorUrl(mirror.url("/java"));
            assertTrue(java.downloadRuntime("17"));
            assertFalse(java.downloadRuntime("99"));
            String id = java.downloadEngine().getDownloadedRuntimes().get(0);
            Path file = dir.resolve("hero-java-17");
            assertArrayEquals(runtime, Files.readAllBytes(file));
            assertEquals("17", java.getRuntime(id).version());
            assertTrue(java.verifyRuntime(id));
            Files.delete(file);
            // Verification needs the runtime file to exist, so deleting it makes the same id fail.
            assertFalse(java.verifyRuntime(id));
            // The two download calls give one success and one failure.
            assertEquals(List.of(2L, 1L, 1L), List.of(java.getDiagnostics().downloads(),
                    java.getDiagnostics().successfulDownloads(), java.getDiagnostics().failedDownloads()));
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
            core.shutdown();
        }
    }

    @Test
    void checksumsAreTheFilesSha256() throws Exception {
        ChecksumVerifier verifier = new ChecksumVerifier();
        Path file = Files.writeString(dir.resolve("empty"), "");
        String emptySha = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
        // The expected digest is passed in upper case and still accepted, so the comparison
        // ignores case.
        assertTrue(verifier.verifySha256(file.toString(), emptySha.toUpperCase()));
        Files.writeString(file, "abc");
        VerificationResult result = verifier.verifyAll("rt", file.toString());
        // verifyAll returns the computed digest as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", result.hash());
        assertTrue(result.valid());
        assertFalse(verifier.verifyAll("rt", dir.resolve("missing").toString()).valid());
        // Both verifyAll calls under "rt", including the one on the missing file, are kept in the
        // history.
        assertEquals(2, verifier.getVerificationHistory("rt").size());
    }

    @Test
    void aRuntimeFitsAMinecraftVersionByItsFeatureRelease() {
        // Compatibility depends on the runtime's feature release: "17.0.2" counts as 17, and
        // "1.8.0_392" counts as 8 under the old 1.x scheme. Here 1.21 rejects 17 and accepts 21,
        // 1.20.4 accepts 17 and rejects 8, 1.12.2 accepts 8, and an unparsable version is
        // rejected.
        VersionResolver resolver = new VersionResolver();
        assertFalse(resolver.isCompatible("1.21", "17.0.2"));
        assertTrue(resolver.isCompatible("1.21", "21.0.5"));
        assertTrue(resolver.isCompatible("1.20.4", "17.0.9"));
        assertFalse(resolver.isCompatible("1.20.4", "1.8.0_392"));
        assertTrue(resolver.isCompatible("1.12.2", "1.8.0_392"));
        assertFalse(resolver.isCompatible("1.21", "unknown"));
        // For 1.20.4 the resolved requirement spans 17 to 21.
        assertEquals(new VersionRequirement("1.20.4", "fabric", "17", "21", true),
                resolver.resolve("1.20.4", "fabric"));
    }
}
