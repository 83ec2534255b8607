package com.mivetix.modules.creator;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.modules.creator.template.DatapackBuilder;
import com.mivetix.modules.creator.template.ProjectTemplate;
import com.mivetix.modules.creator.template.RecipeBuilder;
import com.mivetix.modules.creator.template.Template;
import com.mivetix.modules.creator.validator.CommandInfo;
import com.mivetix.modules.creator.validator.CommandValidator;
import com.mivetix.modules.creator.validator.JsonValidator;
import com.mivetix.modules.creator.validator.LootTableValidator;
import com.mivetix.modules.creator.validator.Severity;
import com.mivetix.modules.creator.validator.ValidationError;
import com.mivetix.modules.creator.validator.ValidationResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Creator Tools module for Hero Client.
 * <p>
 * Provides tools for creating Minecraft datapacks:
 * <ul>
 *   <li>JSON validation against schema types</li>
 *   <li>Command validation and suggestions</li>
 *   <li>Loot table validation</li>
 *   <li>Datapack project creation with builders and templates</li>
 *   <li>Access to a recipe builder</li>
 * </ul>
 * </p>
 */
public class CreatorModule implements HeroModule {

    private JsonValidator jsonValidator;
    private CommandValidator commandValidator;
    private LootTableValidator lootTableValidator;
    private ProjectTemplate projectTemplate;
    private RecipeBuilder recipeBuilder;

    private Config config;

    @Override
    public String id() {
        return "hero:creator";
    }

    @Override
    public String name() {
        return "Creator Tools";
    }

    @Override
    public String version() {
        return "0.1.0";
    }

    @Override
    public ModuleCategory category() {
        return ModuleCategory.CREATOR;
    }

    @Override
    public String description() {
        return "Datapack IDE, command editor, loot tables, predicates, recipes, model generator";
    }

    @Override
    public void onConfig(Config config) {
        // Each key set here has a matching literal fallback in the getters below, so changing a
        // default means changing both places.
        this.config = config;
        // Register default configuration values
        config.set("autoValidate", config.getBoolean("autoValidate", true));
        config.set("showLineNumbers", config.getBoolean("showLineNumbers", true));
        config.set("theme", config.getString("theme", "dark"));
        config.set("defaultProjectDir", config.getString("defaultProjectDir", "datapacks"));
        config.set("defaultNamespace", config.getString("defaultNamespace", "my_datapack"));
        config.set("templateDir", config.getString("templateDir", "templates"));
    }

    @Override
    public void onEnable() {
        // Initialize all validators and builders
        this.jsonValidator = new JsonValidator();
        this.commandValidator = new CommandValidator();
        this.lootTableValidator = new LootTableValidator();
        this.projectTemplate = new ProjectTemplate();
        this.recipeBuilder = new RecipeBuilder();
    }

    @Override
    public void onDisable() {
        // No persistent resources to clean up
    }

    // ============================================================
    // Public API for other modules
    // ============================================================

    /**
     * Validate a JSON file at the given path against a schema.
     *
     * @param file       the JSON file to validate
     * @param schemaType the schema type hint
     * @return the validation result with any errors and warnings
     */
    public ValidationResult validateFile(Path file, String schemaType) {
        return jsonValidator.validateFile(file, schemaType);
    }

    /**
     * Validate a JSON string content.
     *
     * @param json       the JSON content to validate
     * @param schemaType the schema type hint
     * @return the validation result with any errors and warnings
     */
    public ValidationResult validateJson(String json, String schemaType) {
        return jsonValidator.validate(json, schemaType);
    }

    /**
     * Validate a Minecraft command for syntax and structure errors.
     *
     * @param command the command text to validate
     * @return the validation result with any errors
     */
    public ValidationResult validateCommand(String command) {
        return commandValidator.validate(command);
    }

    /**
     * Validate a loot table structure.
     *
     * @param json the loot table JSON content
     * @return the validation result with any errors
     */
    public ValidationResult validateLootTable(String json) {
        try {
            // Both parse errors and anything thrown by validate are turned into a failure result,
            // so callers never see an exception from this method.
            JsonElement root = JsonParser.parseString(json);
            return lootTableValidator.validate(root);
        } catch (Exception e) {
            // No source position is known for a parse failure, so the error is reported at line 0,
            // column 0 with the root path "$".
            return ValidationResult.failure(
                    List.of(new ValidationError(
                            0, 0,
                            "Failed to parse loot table JSON: " + e.getMessage(),
                            Severity.ERROR,
                            "$"
                    )),
                    List.of(),
                    List.of()
            );
        }
    }

    /**
     * Create a new datapack with the given name using default settings.
     *
     * @param name the datapack name
     */
    public void createDatapack(String name) {
        // The config is null until onConfig runs, so these literal fallbacks must match the
        // defaults registered there.
        String namespace = config != null ? config.getString("defaultNamespace", "my_datapack") : "my_datapack";
        String projectDir = config != null ? config.getString("defaultProjectDir", "datapacks") : "datapacks";
        // With the default "datapacks" and name "my_pack" this resolves to datapacks/my_pack,
        // relative to the working directory.
        Path outputPath = Path.of(projectDir, name);
        // This writes to disk immediately. A blank name or namespace throws
        // IllegalArgumentException from create, and I/O failures surface as RuntimeException from
        // build.
        DatapackBuilder.create(name, namespace, outputPath)
                .setDescription(name + " datapack")
                .setFormatVersion(48)
                // Add default tick and load functions
                .addFunction(namespace, "tick", "# Tick function for " + name)
                .addFunction(namespace, "load", "# Load function for " + name)
                .build();
    }

    /**
     * Create a new datapack builder for scripted generation.
     *
     * @param name the datapack name
     * @return a new DatapackBuilder
     */
    public DatapackBuilder createDatapackBuilder(String name) {
        String namespace = config != null ? config.getString("defaultNamespace", "my_datapack") : "my_datapack";
        String projectDir = config != null ? config.getString("defaultProjectDir", "datapacks") : "datapacks";
        Path outputPath = Path.of(projectDir, name);
        // Nothing is written here; files appear only when the caller invokes build on the returned
        // builder.
        return DatapackBuilder.create(name, namespace, outputPath);
    }

    /**
     * Load available templates for datapack generation.
     *
     * @return a list of available templates
     */
    public List<Template> loadTemplates() {
        return projectTemplate.listTemplates();
    }

    /**
     * Get a specific template by its ID.
     *
     * @param id the template ID
     * @return the template
     */
    public Template getTemplate(String id) {
        return projectTemplate.getTemplate(id);
    }

    /**
     * Create a new project from a template.
     *
     * @param templateId  the template ID to use
     * @param projectName the project name
     * @param outputDir   the output directory
     */
    public void createFromTemplate(String templateId, String projectName, Path outputDir) {
        projectTemplate.createFromTemplate(templateId, projectName, outputDir);
    }

    // ============================================================
    // Accessors for sub-validators/builders
    // ============================================================

    /**
     * Get the command validator for direct use.
     *
     * @return the CommandValidator
     */
    public CommandValidator getCommandValidator() {
        // This returns null if called before onEnable.
        return commandValidator;
    }

    /**
     * Get the recipe builder for direct use.
     *
     * @return the RecipeBuilder
     */
    public RecipeBuilder getRecipeBuilder() {
        return recipeBuilder;
    }

    /**
     * Get the JSON validator for direct use.
     *
     * @return the JsonValidator
     */
    public JsonValidator getJsonValidator() {
        return jsonValidator;
    }

    /**
     * Get the loot table validator for direct use.
     *
     * @return the LootTableValidator
     */
    public LootTableValidator getLootTableValidator() {
        return lootTableValidator;
    }

    // ============================================================
    // Command autocomplete
    // ============================================================

    /**
     * Get all known commands for auto-completion.
     *
     * @return list of all known command infos
     */
    public List<CommandInfo> getAllCommands() {
        return commandValidator.getAllCommands();
    }

    /**
     * Get help information for a specific command.
     *
     * @param commandName the command name
     * @return Optional containing CommandInfo if found
     */
    public Optional<CommandInfo> getCommandHelp(String commandName) {
        return commandValidator.getCommandHelp(commandName);
    }

    /**
     * Get command suggestions for a partial command being typed.
     *
     * @param partialCommand the partial command text
     * @return list of suggestions
     */
    public List<String> getCommandSuggestions(String partialCommand) {
        return commandValidator.getSuggestions(partialCommand);
    }

    // ============================================================
    // Settings
    // ============================================================

    /**
     * Check if auto-validation is enabled.
     *
     * @return true if JSON files should be validated automatically
     */
    public boolean isAutoValidateEnabled() {
        // With no config this returns false, so the true default takes effect only once onConfig
        // has supplied a config.
        return config != null && config.getBoolean("autoValidate", true);
    }

    /**
     * Check if line number display is enabled.
     *
     * @return true if line numbers should be shown
     */
    public boolean isShowLineNumbersEnabled() {
        return config != null && config.getBoolean("showLineNumbers", true);
    }

    /**
     * Get the configured theme.
     *
     * @return the theme name
     */
    public String getTheme() {
        // The theme is "dark" whether the config is missing or simply has no theme key.
        return config != null ? config.getString("theme", "dark") : "dark";
    }
}
