/*
 * Exercises the creator module end to end through a freshly bootstrapped core. Each test gets its
 * own temporary folder and loads and enables the module. It then drives the module's validators,
 * recipe and datapack builders, templates and command help through its public methods, and the
 * core is shut down afterwards.
 */
package com.mivetix.modules.creator;

import com.mivetix.api.module.ModuleState;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.creator.template.RecipeInput;
import com.mivetix.modules.creator.template.Template;
import com.mivetix.modules.creator.validator.Severity;
import com.mivetix.modules.creator.validator.ValidationError;
import com.mivetix.modules.creator.validator.ValidationResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CreatorModuleTest {

    @TempDir
    Path dir;

    MiveTix core;
    CreatorModule module;

    @BeforeEach
    void loadModule() {
        // The config directory property is pointed into the temp folder before bootstrap so config
        // written during the test stays inside it.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new CreatorModule();
        // Loading alone is not enough: the module is enabled through its container, and the test
        // fails early unless it reaches ENABLED.
        core.services().require(ModuleLoader.class).load(module);
        core.moduleManager().get(module.id()).orElseThrow().enable();
        assertEquals(ModuleState.ENABLED, core.moduleManager().get(module.id()).orElseThrow().state());
    }

    @AfterEach
    void shutdown() {
        core.shutdown();
    }

    /**
     * Collapsing errors to their severities lets one assertion check both how many errors there
     * are and how severe each is.
     */
    static List<Severity> severities(ValidationResult result) {
        return result.errors().stream().map(ValidationError::severity).toList();
    }

    @Test
    void validatesJsonFilesCommandsAndLootTables() throws Exception {
        Path good = Files.writeString(dir.resolve("good.json"),
                "{\"type\":\"minecraft:smelting\",\"ingredient\":\"minecraft:iron_ore\",\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        assertTrue(module.validateFile(good, "recipe").valid());
        // The pattern uses X but the key only defines Y; with the newlines, the key object sits on
        // the third line of the text, which is the line the error must report.
        Path bad = Files.writeString(dir.resolve("bad.json"),
                "{\"type\":\"minecraft:crafting_shaped\",\n\"pattern\":[\"XX\"],\n\"key\":{\"Y\":\"minecraft:stick\"},\"result\":{\"id\":\"a:b\"}}");
        ValidationResult recipe = module.validateFile(bad, "recipe");
        assertFalse(recipe.valid());
        assertEquals("Key 'X' used in pattern but not defined in key", recipe.errors().get(0).message());
        assertEquals(3, recipe.errors().get(0).lineNumber());
        assertEquals(List.of(Severity.ERROR), severities(recipe));
        // A file that does not exist yields an invalid result rather than an exception.
        assertFalse(module.validateFile(dir.resolve("missing.json"), "recipe").valid());

        assertTrue(module.validateCommand("/give @p minecraft:diamond 64").valid());
        ValidationResult command = module.validateCommand("give @p minecraft:diamond");
        assertEquals("Command must start with '/'", command.errors().get(0).message());
        assertEquals(List.of(Severity.ERROR), severities(command));

        // %s is filled with the function name, so one table serves both a known function and an
        // unknown one.
        String loot = "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\"}],"
                + "\"functions\":[{\"function\":\"minecraft:%s\",\"count\":2}]}]}";
        assertTrue(module.validateLootTable(loot.formatted("set_count")).valid());
        ValidationResult unknownFunction = module.validateLootTable(loot.formatted("make_gold"));
        assertFalse(unknownFunction.valid());
        // An unknown function is reported at WARN severity, yet the result is still invalid
        // because any collected error fails it.
        assertEquals(List.of(Severity.WARN), severities(unknownFunction));
        assertEquals(List.of(Severity.ERROR), severities(module.validateLootTable("{\"pools\": ")));
    }

    @Test
    void selectorArgumentsSplitOnlyAtTopLevelCommas() {
        // Commas inside the braces or brackets of a selector belong to the nested value, so these
        // must not be split into separate arguments.
        ValidationResult scores = module.validateCommand("/kill @e[scores={a=1,b=2}]");
        assertTrue(scores.valid(), scores.errors().toString());
        ValidationResult nbt = module.validateCommand("/kill @e[nbt={Tags:[\"x\"],OnGround:1b}]");
        assertTrue(nbt.valid(), nbt.errors().toString());
        assertEquals(List.of(), module.validateCommand("/execute as @e[scores={a=1}] run say hi").warnings());
    }

    @Test
    void buildsARecipeAndADatapackWithIt() throws Exception {
        String recipe = module.getRecipeBuilder().shaped(List.of("DD", "DD"),
                List.of(new RecipeInput("D", "minecraft:diamond", 1, false)), RecipeInput.of("minecraft:diamond_block"));
        assertTrue(module.validateJson(recipe, "recipe").valid(), recipe);
        // Count 2 on the stick is expanded by the builder into two ingredient entries, which the
        // assertion below counts.
        String shapeless = module.getRecipeBuilder().shapeless(List.of(RecipeInput.of("minecraft:stick", 2)),
                RecipeInput.of("minecraft:torch", 4));
        assertTrue(module.validateJson(shapeless, "recipe").valid(), shapeless);
        assertEquals(2, com.google.gson.JsonParser.parseString(shapeless).getAsJsonObject().getAsJsonArray("ingredients").size());
        assertThrows(IllegalArgumentException.class, () -> module.getRecipeBuilder()
                .shaped(List.of("X"), List.of(RecipeInput.of("minecraft:stone")), RecipeInput.of("minecraft:stone")));

        // Pointing defaultProjectDir at packs makes the datapack builders write under the temp
        // folder; the recipe then lands unchanged under data/my_datapack/recipe.
        core.configManager().create("modules", module.id()).set("defaultProjectDir", dir.resolve("packs").toString());
        module.createDatapackBuilder("gems").addRecipe("diamond_block", recipe).build();
        assertEquals(recipe, Files.readString(dir.resolve("packs/gems/data/my_datapack/recipe/diamond_block.json")));
        module.createDatapack("starter");
        assertTrue(Files.readString(dir.resolve("packs/starter/pack.mcmeta")).contains("starter datapack"));
        assertEquals("# Load function for starter\n",
                Files.readString(dir.resolve("packs/starter/data/my_datapack/function/load.mcfunction")));
    }

    @Test
    void createsAProjectFromATemplate() throws Exception {
        assertEquals(8, module.loadTemplates().size());
        Template template = module.getTemplate("loot_table/basic");
        assertEquals("Basic Loot Table", template.name());

        // The project name "My Pack" appears lowercased with an underscore as the namespace
        // folder, and the generated loot table must pass the module's own validator.
        module.createFromTemplate("loot_table/basic", "My Pack", dir.resolve("proj"));
        String table = Files.readString(dir.resolve("proj/data/my_pack/loot_table/chests/example_chest.json"));
        assertTrue(module.validateLootTable(table).valid());
        // A second template is written into the same folder as the first.
        module.createFromTemplate("datapack/basic", "My Pack", dir.resolve("proj"));
        assertTrue(Files.readString(dir.resolve("proj/pack.mcmeta")).contains("My Pack datapack"));
        assertThrows(IllegalArgumentException.class, () -> module.createFromTemplate("mod/none", "x", dir));
    }

    @Test
    void givesCommandHelpAndSuggestions() {
        assertEquals("give", module.getCommandHelp("give").orElseThrow().name());
        assertTrue(module.getCommandHelp("nosuch").isEmpty());
        assertTrue(module.getCommandSuggestions("/gam").containsAll(List.of("/gamemode", "/gamerule")));
        // Once a full command name is typed, completion offers that command's argument values
        // without a slash: "cr" matches only creative.
        assertEquals(List.of("creative"), module.getCommandSuggestions("/gamemode cr"));
        assertTrue(module.getAllCommands().size() > 20);
    }

    @Test
    void aTitleActionIsCheckedForASelectorTargetToo() {
        // A selector target such as @a must not stop the action check; the only error expected is
        // about the action foo.
        ValidationResult title = module.validateCommand("/title @a foo");
        assertEquals(List.of("Invalid title action: foo"), title.errors().stream().map(ValidationError::message).toList());
    }

    @Test
    void binomialRollsNeedNoMinOrMax() {
        // Binomial rolls carry n and p instead of min and max, and both the loot-table validator
        // and the generic JSON check must accept that.
        String loot = "{\"pools\":[{\"rolls\":{\"type\":\"minecraft:binomial\",\"n\":3,\"p\":0.5},"
                + "\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\"}]}]}";
        assertTrue(module.validateLootTable(loot).valid());
        assertTrue(module.validateJson(loot, "loot_table").valid());
    }
}
