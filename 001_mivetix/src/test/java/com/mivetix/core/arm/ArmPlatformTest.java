/*
 * Boots the full core with its config in a JUnit temporary folder and checks, against the JVM's
 * own os.arch, that the ARM platform services agree on one architecture. The services checked are
 * detection and its diagnostics count, the native library path, runtime choice, binary validation,
 * the binary registry with SHA-256 hashes, and capability lookup. One test runs the whole chain in
 * order, because later steps reuse the normalized architecture name and the registry state that
 * earlier steps build. The finally block shuts the core down even when an assertion fails.
 */
package com.mivetix.core.arm;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class ArmPlatformTest {

    @TempDir
    Path configDir;

    @Test
    void thisMachinesArchitecturePicksItsLibrariesAndRuntimeAndValidatesBinaries() throws Exception {
        // The property must be set before bootstrap so the core reads its config from the
        // temporary folder.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var detector = core.services().require(ArmPlatformDetector.class);
            String osArch = System.getProperty("os.arch").toLowerCase();
            var arch = detector.detectArchitecture();
            assertEquals(osArch, arch.architecture());
            assertEquals(detector.isArm64(), arch.isArm64());
            // The count is expected to be exactly 1 because detectArchitecture ran once on a fresh
            // core.
            assertEquals(1L, detector.diagnostics().architecturesDetected().get(osArch));

            // Maps os.arch to the name the services use. For example, "amd64" sets neither ARM
            // flag and contains "64", so it gives "x86_64"; "i386" gives "x86".
            String normalized = arch.isArm64() ? "aarch64" : arch.isArm() ? "arm"
                    : osArch.contains("64") ? "x86_64" : "x86";
            var library = core.services().require(NativeLibraryResolver.class).resolveLibrary("lwjgl");
            assertEquals("/native/" + normalized + "/lwjgl.so", library.path());

            var runtimes = core.services().require(RuntimeSelector.class);
            var runtime = runtimes.selectRuntime(normalized);
            assertTrue(runtime.compatible());
            assertTrue(runtimes.isRuntimeCompatible(runtime.runtimePath(), normalized));

            var validator = core.services().require(ArchitectureValidator.class);
            assertTrue(validator.validateBinary("natives/" + normalized + "/liblwjgl.so", normalized).valid());
            // Picks an architecture that always differs from this machine's, so the second binary
            // fails validation; that single failure is what getFailedBinaries counts.
            String other = normalized.equals("aarch64") ? "x86_64" : "aarch64";
            assertFalse(validator.validateBinary("natives/" + other + "/libglfw.so", normalized).valid());
            assertEquals(1, validator.getFailedBinaries().size());

            var binaries = detector.binaryResolver();
            // Writes three known bytes so the expected hash can be computed independently below;
            // the glfw path is registered but never written, which is why it is not compatible.
            Path lib = Files.write(configDir.resolve("liblwjgl.so"), new byte[] {1, 2, 3});
            binaries.registerBinary("lwjgl", normalized, lib.toString());
            binaries.registerBinary("glfw", normalized, configDir.resolve("libglfw.so").toString());
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3})),
                    binaries.resolve("lwjgl", normalized).hash());
            assertTrue(binaries.isCompatible("lwjgl", normalized));
            assertFalse(binaries.isCompatible("glfw", normalized), "its file is not there");
            // Registering lwjgl again for the same architecture must not add an entry, so the
            // count stays 2.
            binaries.registerBinary("lwjgl", normalized, lib.toString());
            assertEquals(2, binaries.binaryCount());

            // The feature stays unsupported until it is registered. The value registered is the
            // SIMD probe's NEON flag, which the last assertions expect to equal whether the
            // machine is ARM.
            assertFalse(detector.supportsFeature("simd.neon"));
            detector.capabilityRegistry().registerCapability("simd.neon", String.valueOf(detector.detectSIMD().neon()));
            assertTrue(detector.supportsFeature("simd.neon"));
            assertEquals(String.valueOf(arch.isArm()), detector.probeAll().capabilities().get("simd.neon"));
            assertEquals(arch, detector.diagnostics().generateReport().arch());
        } finally {
            core.shutdown();
        }
    }
}
