/*
 * Exercises the shader module on a bootstrapped core whose shader directory is set to a temporary
 * folder before enabling. Test packs are zips built in memory, each holding a shader.properties
 * with name, features and supported versions plus one fragment shader, and they are installed from
 * disk or served by a local HTTP server. Installed entries then feed the preset manager,
 * benchmark, compatibility checker and AI advisor, which take two fixed hardware profiles as
 * input.
 */
package com.mivetix.modules.shader;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.shader.ai.ShaderAiAdvisor;
import com.mivetix.modules.shader.benchmark.ShaderBenchmark.BenchmarkResult;
import com.mivetix.modules.shader.compat.CompatibilityChecker.CompatibilityResult;
import com.mivetix.modules.shader.install.InstallationManager.InstallResult;
import com.mivetix.modules.shader.library.ShaderLibrary.ShaderEntry;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ShaderModuleTest {

    /**
     * LAPTOP has lower numbers, false for the flag and an older version string than TOWER, and the
     * compatibility and advice checks rely on that contrast.
     */
    static final HardwareInfo LAPTOP = new HardwareInfo("cpu", 2, 2048, "igpu", "vendor", 512, false, "3.3",
            "Linux", "amd64", "21");
    static final HardwareInfo TOWER = new HardwareInfo("cpu", 16, 65536, "gpu", "vendor", 16384, true, "4.6",
            "Linux", "amd64", "21");

    @TempDir
    Path dir;
    MiveTix core;
    ShaderModule module;

    @BeforeEach
    void load() {
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new ShaderModule();
        core.services().require(ModuleLoader.class).load(module);
        // This is set before enabling, so the installs below are expected under dir/shaders.
        core.configManager().create("modules", module.id()).set("shaderDir", dir.resolve("shaders").toString());
        core.moduleManager().get(module.id()).orElseThrow().enable();
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    /**
     * Eight features, including pbr, which the laptop profile is expected not to support.
     */
    static final String HEAVY = "ssao, bloom, shadows, reflections, pbr, volumetric, motionblur, dof";

    static byte[] zip(String features) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("shaders/shader.properties"));
            // Written as ISO-8859-1, the encoding java.util.Properties assumes for byte streams;
            // the installs below take their names from the zip file or URL rather than from this
            // name field.
            zip.write(("name=Pack\nfeatures=" + features + "\nsupportedVersions=1.21.4\n").getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("shaders/final.fsh"));
            zip.write("void main() {}".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void installsFromAZipAndFromAUrl() throws Exception {
        InstallResult local = module.installShader(Files.write(dir.resolve("Pack_v8.zip"), zip("pbr,bloom")));
        assertTrue(local.success(), local.errors().toString());
        // The archive is unpacked into a folder named after the zip without its extension, so
        // Pack_v8.zip becomes shaders/Pack_v8.
        assertTrue(Files.exists(dir.resolve("shaders/Pack_v8/shaders/final.fsh")));
        // The comma-separated list keeps its order.
        assertEquals(List.of("pbr", "bloom"), local.shaderEntry().features());
        assertEquals(List.of("1.21.4"), local.shaderEntry().supportedVersions());

        // Port 0 lets the OS choose a free port, which is read back when building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/packs/", exchange -> {
            byte[] body = zip("shadows");
            boolean found = exchange.getRequestURI().getPath().endsWith("/Sildurs.zip");
            // Only paths ending in /Sildurs.zip get the zip, others get 404, and -1 as the length
            // means no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/packs/";
            InstallResult remote = module.getInstallationManager().installFromUrl(base + "Sildurs.zip").get();
            assertTrue(remote.success(), remote.errors().toString());
            assertEquals("Sildurs", remote.shaderEntry().name());
            assertTrue(Files.exists(dir.resolve("shaders/Sildurs/shaders/shader.properties")));
            InstallResult missing = module.getInstallationManager().installFromUrl(base + "Gone.zip").get();
            assertFalse(missing.success());
            // The failed download reports its status code as its only error.
            assertEquals(List.of("HTTP 404"), missing.errors());
        } finally {
            server.stop(0);
        }
        // Only the two successful installs count, and the lowercase search sildurs matches the
        // name Sildurs.
        assertEquals(2, module.getLibrary().getInstalledCount());
        assertEquals(1, module.getLibrary().search("sildurs").size());
        // A path to a file that does not exist fails the install instead of throwing.
        assertFalse(module.installShader(dir.resolve("nothing.zip")).success());
    }

    @Test
    void appliesPresetsBenchmarksChecksAndAdvises() throws Exception {
        ShaderEntry heavy = module.installShader(Files.write(dir.resolve("BSL.zip"), zip(HEAVY))).shaderEntry();
        ShaderEntry light = module.installShader(Files.write(dir.resolve("Lite.zip"), zip("shadows, bloom"))).shaderEntry();

        var preset = module.getPresetManager().createPreset("Night", light.id(), Map.of("shadows", "low"));
        // Preset lookup by name ignores case, so night finds Night.
        assertTrue(module.applyPreset("night"));
        // Applying a preset leaves only its shader enabled.
        assertEquals(List.of(light.id()), module.getLibrary().getEnabled().stream().map(ShaderEntry::id).toList());
        module.getPresetManager().createPreset("Day", heavy.id(), Map.of());
        assertTrue(module.applyPreset("Day"));
        // The preset's id works as well as its name, while Dusk matches no preset, so applying it
        // returns false.
        assertTrue(module.applyPreset(preset.id()));
        assertTrue(module.getLibrary().get(light.id()).orElseThrow().enabled());
        assertFalse(module.applyPreset("Dusk"));
        // Exporting into a folder that does not exist surfaces the I/O failure as an unchecked
        // exception.
        assertThrows(UncheckedIOException.class, () -> module.getPresetManager().exportPresets(dir.resolve("missing/presets.json")));

        BenchmarkResult heavyRun = module.benchmarkShader(heavy.id());
        BenchmarkResult lightRun = module.benchmarkShader(light.id());
        assertTrue(heavyRun.fps() > 0);
        // Frame time is 1000 divided by fps, so fps × frameTimeMs must equal 1000, for example 50
        // fps and 20 ms.
        assertEquals(1000.0, heavyRun.fps() * heavyRun.frameTimeMs(), 1e-6);
        // The eight-feature pack must report a larger memory cost than the two-feature pack.
        assertTrue(heavyRun.memoryDeltaMb() > lightRun.memoryDeltaMb());
        // Each benchmark run adds one history record for its shader.
        assertEquals(1, module.getBenchmark().getBenchmarkHistory(heavy.id()).size());

        CompatibilityResult onLaptop = module.getCompatibilityChecker().checkCompatibility(heavy, LAPTOP);
        assertFalse(onLaptop.compatible());
        // On the laptop pbr is listed as unavailable, while the tower handles the whole heavy
        // pack.
        assertTrue(onLaptop.unavailableFeatures().contains("pbr"));
        assertTrue(module.getCompatibilityChecker().checkCompatibility(heavy, TOWER).compatible());

        ShaderAiAdvisor advisor = module.getAiAdvisor();
        // For the laptop only the light pack is recommended.
        assertEquals(List.of(light.id()), advisor.recommendShader(LAPTOP));
        // The heavy pack on the tower is estimated at 144 fps.
        assertEquals(144, advisor.getOptimalBalance(heavy, TOWER).estimatedFps());
        assertTrue(advisor.getOptimalBalance(heavy, LAPTOP).recommendations()
                .contains("Warning: PBR is enabled but hardware may struggle"));
    }

    @Test
    void versionSupportMatchesWholeDotSeparatedParts() throws Exception {
        ShaderEntry pack = module.installShader(Files.write(dir.resolve("Pack.zip"), zip("bloom"))).shaderEntry();
        assertEquals(List.of(true, true, false, false, false), List.of("1.21.4", "1.21.4.1", "1.21.40", "1.21", "1").stream()
                .map(v -> module.getCompatibilityChecker().checkVersionSupport(pack, v)).toList());
    }
}
