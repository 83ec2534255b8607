/*
 * Builds a fixed catalog of starter project layouts at construction and writes a chosen one to
 * disk. The constructor fills one map, keyed by template id, with eight Template objects, each
 * holding TemplateFile entries whose paths and texts contain brace placeholders.
 * createFromTemplate looks up an id, derives a namespace from the project name, substitutes the
 * placeholders in each path and text, and writes the results under the output directory.
 * listTemplates and getTemplate read the same map, and nothing changes it after the constructor
 * finishes.
 */
package com.mivetix.modules.creator.template;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectTemplate {
    
    /**
     * Template id to template. Each register method puts under the same id it passes to its
     * Template, and a second put with an existing id would replace the first entry.
     */
    private final Map<String, Template> templates = new HashMap<>();
    
    public ProjectTemplate() {
        // The map is filled only here, so every new instance offers all built-in templates and
        // there is no other registration path.
        registerBuiltInTemplates();
    }
    
    /**
     * Each call writes a distinct key, so the call order affects neither lookups nor
     * listTemplates, whose order follows HashMap iteration.
     */
    private void registerBuiltInTemplates() {
        registerDatapackBasic();
        registerDatapackAdvancement();
        registerResourcepackBasic();
        registerRecipeCrafting();
        registerLootTableBasic();
        registerPredicateBasic();
        registerFunctionTps();
        registerStructureBasic();
    }
    
    private void registerDatapackBasic() {
        List<TemplateFile> files = new ArrayList<>();
        files.add(new TemplateFile("pack.mcmeta",
            "{\n" +
            "  \"pack\": {\n" +
            "    \"pack_format\": 48,\n" +
            "    \"description\": \"{PROJECT_NAME} datapack\"\n" +
            "  }\n" +
            "}\n",
            false, "Pack metadata file"));
        
        files.add(new TemplateFile("data/{NAMESPACE}/function/tick.mcfunction",
            "# Tick function - runs every tick\n",
            false, "Main tick function"));
        
        files.add(new TemplateFile("data/{NAMESPACE}/function/load.mcfunction",
            "# Load function - runs on world load/reload\n",
            false, "Load function for setup"));
        
        // The two tag files name <namespace>:tick and <namespace>:load, which match the function
        // files under data/{NAMESPACE}/function, so renaming either function path means changing
        // the matching tag value too.
        files.add(new TemplateFile("data/minecraft/tags/function/tick.json",
            "{\n" +
            "  \"values\": [\"{NAMESPACE}:tick\"]\n" +
            "}\n",
            false, "Tick function tag"));
        
        files.add(new TemplateFile("data/minecraft/tags/function/load.json",
            "{\n" +
            "  \"values\": [\"{NAMESPACE}:load\"]\n" +
            "}\n",
            false, "Load function tag"));
        
        // Empty content still produces a zero-byte file, because createFromTemplate writes every
        // entry; the same holds for the .gitkeep entries in other templates.
        files.add(new TemplateFile(".mcassetsroot",
            "",
            false, "Marks the root as a Minecraft assets directory"));
        
        templates.put("datapack/basic", new Template(
            "datapack/basic",
            "Basic Datapack",
            "Skeleton datapack with pack.mcmeta, tick.mcfunction, and load.mcfunction",
            TemplateType.DATAPACK,
            files
        ));
    }
    
    private void registerDatapackAdvancement() {
        List<TemplateFile> files = new ArrayList<>();
        files.add(new TemplateFile("pack.mcmeta",
            "{\n" +
            "  \"pack\": {\n" +
            "    \"pack_format\": 48,\n" +
            "    \"description\": \"{PROJECT_NAME} advancements\"\n" +
            "  }\n" +
            "}\n",
            false, "Pack metadata"));
        
        // The title and description embed {PROJECT_NAME} inside JSON strings, which is why content
        // substitution escapes the name while path substitution does not.
        files.add(new TemplateFile("data/{NAMESPACE}/advancement/root.json",
            "{\n" +
            "  \"criteria\": {\n" +
            "    \"tick\": {\n" +
            "      \"trigger\": \"minecraft:tick\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"display\": {\n" +
            "    \"title\": \"{PROJECT_NAME}\",\n" +
            "    \"description\": \"Advancements for {PROJECT_NAME}\",\n" +
            "    \"icon\": {\n" +
            "      \"id\": \"minecraft:knowledge_book\"\n" +
            "    },\n" +
            "    \"background\": \"minecraft:textures/gui/advancements/backgrounds/stone.png\",\n" +
            "    \"frame\": \"task\",\n" +
            "    \"show_toast\": false,\n" +
            "    \"announce_to_chat\": false,\n" +
            "    \"hidden\": false\n" +
            "  }\n" +
            "}\n",
            false, "Root advancement"));
        
        // The namespace folder sits under the minecraft folder here; createFromTemplate creates it
        // through createDirectories on the parent even though the file is empty.
        files.add(new TemplateFile("data/minecraft/advancement/{NAMESPACE}/.gitkeep",
            "",
            false, "Placeholder for advancements"));
        
        templates.put("datapack/advancement", new Template(
            "datapack/advancement",
            "Advancement Datapack",
            "Datapack with advancement structure and root advancement",
            TemplateType.DATAPACK,
            files
        ));
    }
    
    private void registerResourcepackBasic() {
        List<TemplateFile> files = new ArrayList<>();
        files.add(new TemplateFile("pack.mcmeta",
            "{\n" +
            "  \"pack\": {\n" +
            "    \"pack_format\": 34,\n" +
            "    \"description\": \"{PROJECT_NAME} resource pack\"\n" +
            "  }\n" +
            "}\n",
            false, "Pack metadata"));
        
        // Written as text like every other entry; isBinary is false here, and createFromTemplate
        // does not read the flag either way.
        files.add(new TemplateFile("pack.png",
            "# Note: Replace this with a 128x128 PNG file",
            false, "Pack icon (put actual PNG here)"));
        
        files.add(new TemplateFile("assets/minecraft/textures/.gitkeep",
            "",
            false, "Textures directory"));
        
        files.add(new TemplateFile("assets/minecraft/models/.gitkeep",
            "",
            false, "Models directory"));
        
        files.add(new TemplateFile("assets/minecraft/sounds/.gitkeep",
            "",
            false, "Sounds directory"));
        
        files.add(new TemplateFile("assets/minecraft/lang/.gitkeep",
            "",
            false, "Language directory"));
        
        templates.put("resourcepack/basic", new Template(
            "resourcepack/basic",
            "Basic Resource Pack",
            "Skeleton resource pack with pack.mcmeta and directory structure",
            TemplateType.RESOURCE_PACK,
            files
        ));
    }
    
    private void registerRecipeCrafting() {
        List<TemplateFile> files = new ArrayList<>();
        // {RECIPE_NAME} is always replaced by example_recipe, so the file lands at
        // data/<namespace>/recipe/example_recipe.json.
        files.add(new TemplateFile("data/{NAMESPACE}/recipe/{RECIPE_NAME}.json",
            "{\n" +
            "  \"type\": \"minecraft:crafting_shaped\",\n" +
            "  \"pattern\": [\n" +
            "    \"XXX\",\n" +
            "    \"XDX\",\n" +
            "    \"XXX\"\n" +
            "  ],\n" +
            "  \"key\": {\n" +
            "    \"X\": {\n" +
            "      \"item\": \"minecraft:air\"\n" +
            "    },\n" +
            "    \"D\": {\n" +
            "      \"item\": \"minecraft:diamond\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"result\": {\n" +
            "    \"id\": \"minecraft:structure_void\",\n" +
            "    \"count\": 1\n" +
            "  }\n" +
            "}\n",
            false, "Shaped crafting recipe template"));
        
        templates.put("recipe/crafting", new Template(
            "recipe/crafting",
            "Crafting Recipe Template",
            "Boilerplate for a shaped crafting recipe",
            TemplateType.RECIPE,
            files
        ));
    }
    
    private void registerLootTableBasic() {
        List<TemplateFile> files = new ArrayList<>();
        // {LOOT_TABLE_PATH} becomes chests/example_chest, which adds a subfolder, giving
        // data/<namespace>/loot_table/chests/example_chest.json. With weights 10 and 5, each of
        // the 1 to 3 rolls picks the diamond entry 10 times in 15 (two in three) and the empty
        // entry otherwise.
        files.add(new TemplateFile("data/{NAMESPACE}/loot_table/{LOOT_TABLE_PATH}.json",
            "{\n" +
            "  \"type\": \"minecraft:generic\",\n" +
            "  \"pools\": [\n" +
            "    {\n" +
            "      \"rolls\": {\n" +
            "        \"min\": 1,\n" +
            "        \"max\": 3\n" +
            "      },\n" +
            "      \"entries\": [\n" +
            "        {\n" +
            "          \"type\": \"minecraft:item\",\n" +
            "          \"name\": \"minecraft:diamond\",\n" +
            "          \"functions\": [\n" +
            "            {\n" +
            "              \"function\": \"minecraft:set_count\",\n" +
            "              \"count\": {\n" +
            "                \"min\": 1,\n" +
            "                \"max\": 4\n" +
            "              }\n" +
            "            }\n" +
            "          ],\n" +
            "          \"weight\": 10\n" +
            "        },\n" +
            "        {\n" +
            "          \"type\": \"minecraft:empty\",\n" +
            "          \"weight\": 5\n" +
            "        }\n" +
            "      ]\n" +
            "    }\n" +
            "  ]\n" +
            "}\n",
            false, "Basic chest loot table"));
        
        templates.put("loot_table/basic", new Template(
            "loot_table/basic",
            "Basic Loot Table",
            "Basic loot table template with a single pool",
            TemplateType.LOOT_TABLE,
            files
        ));
    }
    
    private void registerPredicateBasic() {
        List<TemplateFile> files = new ArrayList<>();
        files.add(new TemplateFile("data/{NAMESPACE}/predicate/{PREDICATE_NAME}.json",
            "{\n" +
            "  \"condition\": \"minecraft:entity_properties\",\n" +
            "  \"entity\": \"this\",\n" +
            "  \"predicate\": {\n" +
            "    \"location\": {\n" +
            "      \"biomes\": \"minecraft:plains\"\n" +
            "    }\n" +
            "  }\n" +
            "}\n",
            false, "Entity/location predicate"));
        
        templates.put("predicate/basic", new Template(
            "predicate/basic",
            "Basic Predicate",
            "Basic entity property predicate template",
            TemplateType.PREDICATE,
            files
        ));
    }
    
    private void registerFunctionTps() {
        List<TemplateFile> files = new ArrayList<>();
        // The text stores game time in #tps, multiplies it by 100 and divides by 2000 into
        // #tps_ms, and keeps game time mod 2000 in #ticks_ms. For a game time of 4500 that gives
        // 450000 / 2000 = 225 and 4500 % 2000 = 500, and tellraw prints them joined by a dot.
        files.add(new TemplateFile("data/{NAMESPACE}/function/tps_display.mcfunction",
            "scoreboard objectives add {NAMESPACE} dummy\n" +
            "scoreboard objectives add {NAMESPACE}_const dummy\n" +
            "execute store result score #tps {NAMESPACE} run time query gametime\n" +
            "scoreboard objectives add tps dummy\n" +
            "scoreboard players set $100 {NAMESPACE}_const 100\n" +
            "scoreboard players operation #tps_ms {NAMESPACE} = #tps {NAMESPACE}\n" +
            "scoreboard players operation #tps_ms {NAMESPACE} *= $100 {NAMESPACE}_const\n" +
            "scoreboard players set #tps_seconds {NAMESPACE} 2000\n" +
            "scoreboard players operation #tps_ms {NAMESPACE} /= #tps_seconds {NAMESPACE}\n" +
            "scoreboard players operation #ticks_ms {NAMESPACE} = #tps {NAMESPACE}\n" +
            "scoreboard players operation #ticks_ms {NAMESPACE} %= #tps_seconds {NAMESPACE}\n" +
            "tellraw @a [{\"text\":\"TPS: \",\"color\":\"gray\"},{\"score\":{\"name\":\"#tps_ms\",\"objective\":\"{NAMESPACE}\"},\"color\":\"green\"},{\"text\":\".\",\"color\":\"green\"},{\"score\":{\"name\":\"#ticks_ms\",\"objective\":\"{NAMESPACE}\"},\"color\":\"green\"}]\n",
            false, "TPS display function"));
        
        templates.put("function/tps", new Template(
            "function/tps",
            "TPS Display Function",
            "Function that calculates and displays server TPS",
            TemplateType.FUNCTION,
            files
        ));
    }
    
    private void registerStructureBasic() {
        List<TemplateFile> files = new ArrayList<>();
        files.add(new TemplateFile("data/{NAMESPACE}/structure/{STRUCTURE_NAME}.nbt",
            "# NBT structure file - use Structure Blocks or /place template to generate actual NBT\n" +
            "# Place this file after exporting from a Structure Block\n",
            false, "Structure NBT placeholder"));
        
        // The worldgen files are kept in their own list and appended after the NBT entry, so the
        // NBT file is written first.
        List<TemplateFile> worldGenFiles = new ArrayList<>();
        worldGenFiles.add(new TemplateFile("data/{NAMESPACE}/worldgen/structure/{STRUCTURE_NAME}.json",
            "{\n" +
            "  \"type\": \"minecraft:jigsaw\",\n" +
            "  \"biomes\": \"#minecraft:has_structure/mineshaft\",\n" +
            "  \"step\": \"underground_structures\",\n" +
            "  \"spawn_overrides\": {},\n" +
            "  \"terrain_adaptation\": \"bury\",\n" +
            "  \"start_pool\": \"{NAMESPACE}:{STRUCTURE_NAME}\",\n" +
            "  \"size\": 7,\n" +
            "  \"start_height\": {\n" +
            "    \"absolute\": 0\n" +
            "  },\n" +
            "  \"max_distance_from_center\": 80,\n" +
            "  \"use_expansion_hack\": false\n" +
            "}\n",
            false, "Structure worldgen config"));
        
        // The pool name here and the start_pool in the structure config both become
        // <namespace>:example_structure, which is what ties the two generated files together.
        worldGenFiles.add(new TemplateFile("data/{NAMESPACE}/worldgen/template_pool/{STRUCTURE_NAME}.json",
            "{\n" +
            "  \"name\": \"{NAMESPACE}:{STRUCTURE_NAME}\",\n" +
            "  \"fallback\": \"minecraft:empty\",\n" +
            "  \"elements\": [\n" +
            "    {\n" +
            "      \"weight\": 1,\n" +
            "      \"element\": {\n" +
            "        \"element_type\": \"minecraft:single_pool_element\",\n" +
            "        \"location\": \"{NAMESPACE}:{STRUCTURE_NAME}\",\n" +
            "        \"projection\": \"rigid\",\n" +
            "        \"processors\": \"minecraft:empty\"\n" +
            "      }\n" +
            "    }\n" +
            "  ]\n" +
            "}\n",
            false, "Template pool config"));
        
        files.addAll(worldGenFiles);
        
        templates.put("structure/basic", new Template(
            "structure/basic",
            "Basic Structure",
            "Structure NBT placeholder with worldgen configuration",
            TemplateType.STRUCTURE,
            files
        ));
    }
    
    /**
     * templateId must be registered, or IllegalArgumentException is thrown before anything touches
     * the disk. projectName must be non-null, because toLowerCase is called on it. Files are
     * written in list order. An IOException is wrapped in RuntimeException and ends the loop,
     * leaving the files already written on disk.
     */
    public void createFromTemplate(String templateId, String projectName, Path outputDir) {
        Template template = templates.get(templateId);
        if (template == null) {
            throw new IllegalArgumentException("Unknown template: " + templateId);
        }
        
        // Lowercasing happens first, so capital letters survive as letters; then each character
        // outside a-z, 0-9 and underscore becomes one underscore. "My Pack-2" becomes "my pack-2"
        // and then "my_pack_2".
        String namespace = projectName.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create output directory: " + outputDir, e);
        }
        
        for (TemplateFile file : template.files()) {
            // In paths {PROJECT_NAME} takes the raw name, while the other named placeholders take
            // fixed example names, so generated file names are identical for every project apart
            // from the namespace.
            String relPath = file.relativePath()
                .replace("{PROJECT_NAME}", projectName)
                .replace("{NAMESPACE}", namespace)
                .replace("{RECIPE_NAME}", "example_recipe")
                .replace("{LOOT_TABLE_PATH}", "chests/example_chest")
                .replace("{PREDICATE_NAME}", "example_predicate")
                .replace("{STRUCTURE_NAME}", "example_structure");
            
            // This mirrors the substitution chain for the path, with the project name escaped for
            // JSON strings. When a placeholder is added, both chains must change together.
            String content = file.content()
                .replace("{PROJECT_NAME}", DatapackBuilder.escapeJson(projectName))
                .replace("{NAMESPACE}", namespace)
                .replace("{RECIPE_NAME}", "example_recipe")
                .replace("{LOOT_TABLE_PATH}", "chests/example_chest")
                .replace("{PREDICATE_NAME}", "example_predicate")
                .replace("{STRUCTURE_NAME}", "example_structure");
            
            // With outputDir /out and namespace my_pack_2, the basic datapack tick entry resolves
            // to /out/data/my_pack_2/function/tick.mcfunction.
            Path targetFile = outputDir.resolve(relPath);
            
            try {
                // The parent is never null here, because relPath is non-empty and resolved under
                // outputDir. This creates nested folders such as data/<namespace>/function.
                Files.createDirectories(targetFile.getParent());
                // Files.writeString encodes as UTF-8 and by default creates the file or truncates
                // an existing one, so a rerun into the same directory overwrites earlier output.
                Files.writeString(targetFile, content);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write template file: " + targetFile, e);
            }
        }
    }
    
    public List<Template> listTemplates() {
        // Returns a fresh list, so callers may change it without touching the map; its order is
        // whatever HashMap iteration gives.
        return new ArrayList<>(templates.values());
    }
    
    /**
     * Uses the same lookup and exception as createFromTemplate, so a caller can validate an id
     * before generating.
     */
    public Template getTemplate(String id) {
        Template template = templates.get(id);
        if (template == null) {
            throw new IllegalArgumentException("Unknown template: " + id);
        }
        return template;
    }
}
