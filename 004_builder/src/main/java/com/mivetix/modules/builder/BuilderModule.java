/*
 * Wires the builder components into one module: onConfig stores the settings, and onEnable
 * constructs the planners, palette tools, terrain analysis, validator, exporter and collaborator,
 * hands shared instances to the PlannerEngine, and loads saved blueprints from a per-user
 * directory. onDisable saves the blueprints back and then drops the component references. The
 * other public methods either return a component or forward a call to one, so they depend on state
 * created by onEnable. The settings accessors fall back to built-in values when no config is
 * stored.
 */
package com.mivetix.modules.builder;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.modules.builder.blueprint.Blueprint;
import com.mivetix.modules.builder.blueprint.BlueprintLibrary;
import com.mivetix.modules.builder.collaboration.BuildCollaborator;
import com.mivetix.modules.builder.engine.BuildPlanOptimizer;
import com.mivetix.modules.builder.engine.PlannerEngine;
import com.mivetix.modules.builder.export.BuildExportManager;
import com.mivetix.modules.builder.litematic.LitematicParser;
import com.mivetix.modules.builder.palette.MaterialCalculator;
import com.mivetix.modules.builder.palette.PaletteGenerator;
import com.mivetix.modules.builder.parser.BuildRequestParser;
import com.mivetix.modules.builder.planner.BuildPhase;
import com.mivetix.modules.builder.planner.StructurePlanner;
import com.mivetix.modules.builder.terrain.TerrainAnalyzer;
import com.mivetix.modules.builder.terrain.TerrainNoiseGenerator;
import com.mivetix.modules.builder.validator.BuildValidator;
import com.mivetix.modules.builder.validator.ValidationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builder / Blueprint Suite module — AI blueprint generation, structure planner,
 * palette tools, Litematica support, build phase planning.
 *
 * <p>Provides material palettes, structure planning and blueprint management
 * via {@link BlueprintLibrary}, with build planning through {@link PlannerEngine}.</p>
 */
public class BuilderModule implements HeroModule {

    /**
     * These references are null until onEnable creates them and are set back to null by onDisable,
     * so outside that period the getters return null and the forwarding methods throw
     * NullPointerException.
     */
    private StructurePlanner structurePlanner;
    private BuildPhase buildPhase;
    private PaletteGenerator paletteGenerator;
    private MaterialCalculator materialCalculator;
    private BlueprintLibrary blueprintLibrary;
    private LitematicParser litematicParser;
    /**
     * Set by onConfig and cleared by onDisable; every settings accessor checks it for null before
     * reading it.
     */
    private Config moduleConfig;
    /**
     * Resolved in onEnable and reused by onDisable for saving. It is not cleared on disable, and a
     * later onEnable computes it again.
     */
    private Path blueprintDir;

    private BuildRequestParser buildRequestParser;
    private PlannerEngine plannerEngine;
    private BuildPlanOptimizer buildPlanOptimizer;
    private TerrainNoiseGenerator terrainNoiseGenerator;
    private TerrainAnalyzer terrainAnalyzer;
    private BuildValidator buildValidator;
    private BuildExportManager buildExportManager;
    private BuildCollaborator buildCollaborator;

    @Override public String id() { return "hero:builder"; }
    @Override public String name() { return "Builder Suite"; }
    @Override public String version() { return "0.1.0"; }
    @Override public ModuleCategory category() { return ModuleCategory.BUILDER; }
    @Override public String description() { return "AI blueprint generation, structure planner, palette tools, Litematica support"; }

    @Override
    public void onConfig(Config config) {
        // Stores the config and writes every key, keeping a stored value over its default. The
        // fallback values in the accessors below repeat these defaults, so change both places
        // together.
        this.moduleConfig = config;
        config.set("autoPalette", config.getBoolean("autoPalette", true));
        config.set("showGrid", config.getBoolean("showGrid", true));
        config.set("snapToBlock", config.getBoolean("snapToBlock", true));
        config.set("defaultPalette", config.getString("defaultPalette", "modern_gray"));
        config.set("blueprintDir", config.getString("blueprintDir", "blueprints"));
        config.set("enableLitematicImport", config.getBoolean("enableLitematicImport", true));
        config.set("showPhaseChecklist", config.getBoolean("showPhaseChecklist", true));

        // Builder-specific settings
        config.set("defaultStyle", config.getString("defaultStyle", "MEDIEVAL"));
        config.set("defaultBiome", config.getString("defaultBiome", "plains"));
        config.set("defaultDifficulty", config.getInt("defaultDifficulty", 5));
        config.set("defaultVersion", config.getString("defaultVersion", "1.20"));
        config.set("maxStructureWidth", config.getInt("maxStructureWidth", 256));
        config.set("maxStructureHeight", config.getInt("maxStructureHeight", 320));
        config.set("maxStructureDepth", config.getInt("maxStructureDepth", 256));
        config.set("validateBeforeExport", config.getBoolean("validateBeforeExport", true));
        config.set("terrainAdaptiveBuild", config.getBoolean("terrainAdaptiveBuild", true));
    }

    @Override
    public void onEnable() {
        // Components without dependencies are created first, because the ones built below take
        // these instances as constructor arguments.
        this.structurePlanner = new StructurePlanner();
        this.buildPhase = new BuildPhase();
        this.paletteGenerator = new PaletteGenerator();
        this.materialCalculator = new MaterialCalculator();
        this.litematicParser = new LitematicParser();
        this.blueprintLibrary = new BlueprintLibrary();

        // Initialize builder sub-components
        this.terrainNoiseGenerator = new TerrainNoiseGenerator();
        // The analyzer is given the same noise generator instance that terrainNoiseGenerator
        // holds.
        this.terrainAnalyzer = new TerrainAnalyzer(this.terrainNoiseGenerator);
        this.buildValidator = new BuildValidator();

        this.buildRequestParser = new BuildRequestParser();
        // The optimizer is handed the module's MaterialCalculator, the same instance later passed
        // to PlannerEngine.
        this.buildPlanOptimizer = new BuildPlanOptimizer(this.materialCalculator);
        this.buildExportManager = new BuildExportManager();
        this.buildCollaborator = new BuildCollaborator();

        // PlannerEngine requires StructurePlanner, MaterialCalculator, PaletteGenerator,
        // BlueprintLibrary, BuildValidator, TerrainAnalyzer and BuildPlanOptimizer
        this.plannerEngine = new PlannerEngine(
            this.structurePlanner,
            this.materialCalculator,
            this.paletteGenerator,
            this.blueprintLibrary,
            this.buildValidator,
            this.terrainAnalyzer,
            this.buildPlanOptimizer
        );

        // Load blueprints from persistent storage
        this.blueprintDir = resolveBlueprintDir();
        // This must come after the library is constructed and the directory is resolved. The
        // library skips a path that is not a directory and logs each unreadable .blueprint file
        // itself. An IOException from listing the directory is logged here and enable still
        // completes, keeping any blueprints added before the failure.
        try {
            this.blueprintLibrary.loadFromDirectory(this.blueprintDir);
        } catch (IOException e) {
            System.err.println("BuilderModule: Failed to load blueprints from "
                    + this.blueprintDir + ": " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Save blueprints to persistent storage
        try {
            // Saving must run before the fields are nulled below because it needs
            // blueprintLibrary. An IOException from one blueprint ends the save loop, so later
            // blueprints are not written. The failure is logged and the references are still
            // cleared.
            this.blueprintLibrary.saveAll(this.blueprintDir);
        } catch (IOException e) {
            System.err.println("BuilderModule: Failed to save blueprints: " + e.getMessage());
        }

        // Null all fields
        this.structurePlanner = null;
        this.buildPhase = null;
        this.paletteGenerator = null;
        this.materialCalculator = null;
        this.blueprintLibrary = null;
        this.litematicParser = null;
        this.moduleConfig = null;
        this.buildRequestParser = null;
        this.plannerEngine = null;
        this.buildPlanOptimizer = null;
        this.terrainNoiseGenerator = null;
        this.terrainAnalyzer = null;
        this.buildValidator = null;
        this.buildExportManager = null;
        this.buildCollaborator = null;
    }

    /**
     * Width, height and depth pass straight through; they are not compared with the maxStructure
     * settings here.
     */
    public StructurePlanner.Structure createStructure(String name, int w, int h, int d) {
        return structurePlanner.createStructure(name, w, h, d);
    }
    public StructurePlanner getStructurePlanner() { return structurePlanner; }
    public BuildPhase getBuildPhase() { return buildPhase; }
    public PaletteGenerator getPaletteGenerator() { return paletteGenerator; }
    public MaterialCalculator getMaterialCalculator() { return materialCalculator; }
    public BlueprintLibrary getBlueprintLibrary() { return blueprintLibrary; }
    public LitematicParser getLitematicParser() { return litematicParser; }

    /**
     * The parsed blueprint is added under its id, replacing any stored blueprint with the same id
     * and recording it as the most recently used.
     */
    public Blueprint importBlueprint(Path file) throws IOException {
        return blueprintLibrary.importLitematic(file);
    }
    public void exportBlueprint(String id, Path dir) throws IOException {
        // The lookup also refreshes the blueprint's access time, so an export counts as a use in
        // getRecentlyUsed.
        Blueprint bp = blueprintLibrary.get(id).orElse(null);
        // An unknown id does nothing and throws nothing. The library creates dir if needed and
        // builds the file name from the blueprint name with every character other than letters,
        // digits, dot, underscore and hyphen replaced by an underscore, so My House! becomes
        // My_House_.litematic.
        if (bp != null) blueprintLibrary.exportLitematic(bp, dir);
    }

    // ── Build planning methods ──

    /**
     * Plan a build from a request string.
     * Delegates to PlannerEngine.plan().
     */
    public PlannerEngine.BuildPlan planBuild(String request) {
        return plannerEngine.plan(request);
    }

    /**
     * Validate a build plan's blueprint.
     */
    public ValidationResult validatePlan(PlannerEngine.BuildPlan plan) {
        // Only the plan's blueprint is passed to the validator; no other part of the plan is
        // checked.
        return buildValidator.validate(plan.blueprint());
    }

    /**
     * Export a build plan to a directory in the shareable format.
     */
    public void exportBuild(PlannerEngine.BuildPlan plan, Path dir) throws IOException {
        // This does not read isValidateBeforeExport, so any validation before export is left to
        // the caller through validatePlan.
        buildExportManager.exportToShareable(plan, dir);
    }

    /**
     * Resolve the PlannerEngine instance.
     */
    public PlannerEngine getPlanner() {
        // The engine was built from the same component instances these getters return, so changes
        // made through a getter affect the same objects the engine was given.
        return plannerEngine;
    }

    /**
     * Resolve the TerrainAnalyzer instance.
     */
    public TerrainAnalyzer getTerrainAnalyzer() {
        return terrainAnalyzer;
    }

    /**
     * Resolve the BuildValidator instance.
     */
    public BuildValidator getValidator() {
        return buildValidator;
    }

    /**
     * Resolve the BuildExportManager instance.
     */
    public BuildExportManager getExportManager() {
        return buildExportManager;
    }

    /**
     * Resolve the BuildCollaborator instance.
     */
    public BuildCollaborator getCollaborator() {
        return buildCollaborator;
    }

    /**
     * Quick plan from a simple request string. Delegates to PlannerEngine.quickPlan().
     */
    public PlannerEngine.BuildPlan quickPlan(String simpleRequest) {
        return plannerEngine.quickPlan(simpleRequest);
    }

    /**
     * Resolve the BuildRequestParser instance.
     */
    public BuildRequestParser getBuildRequestParser() {
        return buildRequestParser;
    }

    /**
     * Resolve the BuildPlanOptimizer instance.
     */
    public BuildPlanOptimizer getBuildPlanOptimizer() {
        return buildPlanOptimizer;
    }

    // ── Config-driven settings ──

    public boolean isAutoPalette() {
        // With no config the && short-circuits to false. The boolean accessors therefore return
        // false before onConfig and after onDisable, while the String and int accessors return
        // their fallback values.
        return moduleConfig != null && moduleConfig.getBoolean("autoPalette", true);
    }

    public boolean isShowGrid() {
        return moduleConfig != null && moduleConfig.getBoolean("showGrid", true);
    }

    public boolean isSnapToBlock() {
        return moduleConfig != null && moduleConfig.getBoolean("snapToBlock", true);
    }

    public String getDefaultPalette() {
        return moduleConfig != null
                ? moduleConfig.getString("defaultPalette", "modern_gray")
                : "modern_gray";
    }

    public boolean isLitematicImportEnabled() {
        return moduleConfig != null && moduleConfig.getBoolean("enableLitematicImport", true);
    }

    public boolean isShowPhaseChecklist() {
        return moduleConfig != null && moduleConfig.getBoolean("showPhaseChecklist", true);
    }

    // ── Builder-specific config accessors ──

    public String getDefaultStyle() {
        return moduleConfig != null
                ? moduleConfig.getString("defaultStyle", "MEDIEVAL")
                : "MEDIEVAL";
    }

    public String getDefaultBiome() {
        return moduleConfig != null
                ? moduleConfig.getString("defaultBiome", "plains")
                : "plains";
    }

    public int getDefaultDifficulty() {
        return moduleConfig != null
                ? moduleConfig.getInt("defaultDifficulty", 5)
                : 5;
    }

    public String getDefaultVersion() {
        return moduleConfig != null
                ? moduleConfig.getString("defaultVersion", "1.20")
                : "1.20";
    }

    /**
     * The width, height and depth limits fall back to 256, 320 and 256 when the key is missing or
     * no config is stored.
     */
    public int getMaxStructureWidth() {
        return moduleConfig != null
                ? moduleConfig.getInt("maxStructureWidth", 256)
                : 256;
    }

    public int getMaxStructureHeight() {
        return moduleConfig != null
                ? moduleConfig.getInt("maxStructureHeight", 320)
                : 320;
    }

    public int getMaxStructureDepth() {
        return moduleConfig != null
                ? moduleConfig.getInt("maxStructureDepth", 256)
                : 256;
    }

    public boolean isValidateBeforeExport() {
        return moduleConfig != null && moduleConfig.getBoolean("validateBeforeExport", true);
    }

    public boolean isTerrainAdaptiveBuild() {
        return moduleConfig != null && moduleConfig.getBoolean("terrainAdaptiveBuild", true);
    }

    /**
     * Null before the first onEnable, and keeps its last value after onDisable.
     */
    public Path getBlueprintDir() { return blueprintDir; }

    /**
     * Example: with the default name this resolves to
     * <user.home>/.mivetix/modules/builder/blueprints.
     */
    private Path resolveBlueprintDir() {
        // This reads moduleConfig, so the configured name is used only if onConfig ran before
        // onEnable; otherwise the name is blueprints.
        String dirName = moduleConfig != null
                ? moduleConfig.getString("blueprintDir", "blueprints")
                : "blueprints";
        // The location comes from the JVM user.home property plus fixed segments, and only the
        // final name is configurable.
        String userHome = System.getProperty("user.home");
        Path dir = Path.of(userHome, ".mivetix", "modules", "builder", dirName);
        // createDirectories does nothing when the directory already exists. On failure the error
        // is logged and the path is still returned, so loading finds no directory and loads
        // nothing, while saveAll tries to create it again on disable.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            System.err.println("BuilderModule: Failed to create blueprint directory: " + e.getMessage());
        }
        return dir;
    }
}
