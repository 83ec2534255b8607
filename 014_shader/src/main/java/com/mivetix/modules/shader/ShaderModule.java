/*
 * Connects shader pack management to the host module lifecycle. onConfig reads six settings, each
 * with a default, and writes them back. onEnable builds one ShaderLibrary, hands it to the five
 * subsystems and can scan the shader folder. onDisable drops all of them again. onConfig must run
 * before onEnable, because onEnable reads the shaderDir and autoDetect wrappers. installShader
 * chains the install step with an optional compatibility check and benchmark. Calls made while the
 * module is not enabled return a failure result, null or false.
 */
package com.mivetix.modules.shader;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigValue;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.modules.shader.ai.ShaderAiAdvisor;
import com.mivetix.modules.shader.benchmark.ShaderBenchmark;
import com.mivetix.modules.shader.compat.CompatibilityChecker;
import com.mivetix.modules.shader.install.InstallationManager;
import com.mivetix.modules.shader.library.ShaderLibrary;
import com.mivetix.modules.shader.preset.PresetManager;

import java.nio.file.Path;
import java.util.List;

/**
 * Main Shader Manager module — integrates all shader subsystems.
 */
public class ShaderModule implements HeroModule {

    // ---- Subsystem references ----
    private ShaderLibrary shaderLibrary;
    private InstallationManager installationManager;
    private CompatibilityChecker compatibilityChecker;
    private ShaderBenchmark shaderBenchmark;
    private PresetManager presetManager;
    private ShaderAiAdvisor shaderAiAdvisor;

    // ---- Config values ----
    private ConfigValue<String> shaderDir;
    private ConfigValue<Boolean> autoDetect;
    private ConfigValue<Boolean> benchmarkOnInstall;
    private ConfigValue<Boolean> compatibilityCheck;
    private ConfigValue<Boolean> aiRecommendations;
    private ConfigValue<Boolean> cloudSync;

    /**
     * Set only at the end of a complete onEnable and cleared by onDisable; it is the guard that
     * stops onEnable from rebuilding the subsystems twice.
     */
    private boolean enabled;

    // ---- Metadata ----

    @Override
    public String id() {
        return "hero:shader";
    }

    @Override
    public String name() {
        return "Shader Manager";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public ModuleCategory category() {
        return ModuleCategory.OTHER;
    }

    @Override
    public String description() {
        return "Shader pack management with library, installation, compatibility checks, "
                + "benchmarking, presets, and AI recommendations";
    }

    // ---- Lifecycle ----

    @Override
    public void onConfig(Config config) {
        // Each ConfigValue wrapper is built first and its current value is written back below;
        // keep the key names in the two blocks identical.
        this.shaderDir = ConfigValue.of(config, "shaderDir", "shaders/");
        this.autoDetect = ConfigValue.of(config, "autoDetect", true);
        this.benchmarkOnInstall = ConfigValue.of(config, "benchmarkOnInstall", false);
        this.compatibilityCheck = ConfigValue.of(config, "compatibilityCheck", true);
        this.aiRecommendations = ConfigValue.of(config, "aiRecommendations", true);
        this.cloudSync = ConfigValue.of(config, "cloudSync", false);

        // Stores the value each wrapper currently holds under the same key, so after this method
        // the config carries an entry for every setting the module reads.
        config.set("shaderDir", shaderDir.get());
        config.set("autoDetect", autoDetect.get());
        config.set("benchmarkOnInstall", benchmarkOnInstall.get());
        config.set("compatibilityCheck", compatibilityCheck.get());
        config.set("aiRecommendations", aiRecommendations.get());
        config.set("cloudSync", cloudSync.get());
    }

    @Override
    public void onServices(ServiceContainer services) {
    }

    @Override
    public void onEvents(EventBus eventBus) {
    }

    @Override
    public void onEnable() {
        // A second onEnable while already enabled is a no-op, so the library and everything built
        // on it are never silently replaced.
        if (enabled) return;

        // This single library instance is shared by every subsystem below, so an entry added by
        // the installer is visible to the checker, benchmark, presets and advisor.
        shaderLibrary = new ShaderLibrary();

        // A relative value such as the default "shaders/" is resolved against the process working
        // directory when the path is used; an invalid string makes Path.of throw
        // InvalidPathException before any subsystem exists.
        Path shadersPath = Path.of(shaderDir.get());
        installationManager = new InstallationManager(shaderLibrary, shadersPath);
        compatibilityChecker = new CompatibilityChecker(shaderLibrary);
        shaderBenchmark = new ShaderBenchmark(shaderLibrary);
        presetManager = new PresetManager(shaderLibrary);
        shaderAiAdvisor = new ShaderAiAdvisor(shaderLibrary);

        // The scan runs only after all subsystems are built, so they all see whatever it loads
        // into the shared library.
        if (autoDetect.get()) {
            shaderLibrary.scanDirectory(shadersPath);
        }

        enabled = true;
    }

    @Override
    public void onDisable() {
        // After this, the getters return null and installShader, benchmarkShader and applyPreset
        // take their not-enabled branches. The config wrappers are kept, so isCloudSyncEnabled and
        // isAiRecommendationsEnabled still answer.
        enabled = false;
        shaderLibrary = null;
        installationManager = null;
        compatibilityChecker = null;
        shaderBenchmark = null;
        presetManager = null;
        shaderAiAdvisor = null;
    }

    // ---- Public API ----

    public ShaderLibrary getLibrary() {
        return shaderLibrary;
    }

    public InstallationManager.InstallResult installShader(Path source) {
        // Null means onEnable has not completed or onDisable has run; the failure result is
        // returned without touching the file system.
        if (installationManager == null) {
            return InstallationManager.InstallResult.failure("Module not enabled",
                    List.of("ShaderModule is not enabled"));
        }

        InstallationManager.InstallResult result = installationManager.install(source);

        // Follow-up steps run only for a successful install and only when their setting is on;
        // hardware is detected anew on every call.
        if (result.success() && compatibilityCheck.get() && compatibilityChecker != null) {
            HardwareInfo hw = HardwareInfo.detect();
            compatibilityChecker.checkCompatibility(result.shaderEntry(), hw);
        }

        if (result.success() && benchmarkOnInstall.get() && shaderBenchmark != null) {
            // Install-time benchmarks pass 120, which is lower than the 300 that benchmarkShader
            // uses. The install result is returned unchanged whether or not these steps ran.
            shaderBenchmark.runBenchmark(result.shaderEntry().id(), 120);
        }

        return result;
    }

    public ShaderAiAdvisor getAiAdvisor() {
        return shaderAiAdvisor;
    }

    public ShaderBenchmark.BenchmarkResult benchmarkShader(String shaderId) {
        if (shaderBenchmark == null) {
            return null;
        }
        // Returns null rather than a result when the module is not enabled, so callers must
        // null-check.
        return shaderBenchmark.runBenchmark(shaderId, 300);
    }

    public boolean applyPreset(String presetNameOrId) {
        if (presetManager == null) {
            return false;
        }
        // The argument matches a preset by case-insensitive name or exact id, so "ultra" finds a
        // preset named "Ultra". The first match in getPresets order wins, and no match gives
        // false.
        return presetManager.getPresets().stream()
                .filter(p -> p.name().equalsIgnoreCase(presetNameOrId) || p.id().equals(presetNameOrId))
                .findFirst()
                .map(p -> presetManager.applyPreset(p.id()))
                .orElse(false);
    }

    public CompatibilityChecker getCompatibilityChecker() {
        return compatibilityChecker;
    }

    public ShaderBenchmark getBenchmark() {
        return shaderBenchmark;
    }

    public PresetManager getPresetManager() {
        return presetManager;
    }

    public InstallationManager getInstallationManager() {
        return installationManager;
    }

    /**
     * These read the config wrappers directly, so they work whenever onConfig has run, even while
     * the module is disabled.
     */
    public boolean isCloudSyncEnabled() {
        return cloudSync.get();
    }

    public boolean isAiRecommendationsEnabled() {
        return aiRecommendations.get();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
