/*
 * Writes a plan's blueprint through LitematicParser to a file named after the blueprint, and its
 * material counts to materials.txt in the same folder, creating the folder first.
 */
package com.mivetix.modules.builder.export;

import com.mivetix.modules.builder.engine.PlannerEngine;
import com.mivetix.modules.builder.litematic.LitematicParser;
import com.mivetix.modules.builder.planner.StructurePlanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes a build plan to a folder others can open: the blueprint as a .litematic file and the
 * material list as "materials.txt", one "block count" line each.
 */
public final class BuildExportManager {

    private final LitematicParser litematicParser = new LitematicParser();

    public void exportToShareable(PlannerEngine.BuildPlan plan, Path dir) throws IOException {
        // Checked before anything is created, so a plan with no blueprint leaves the folder
        // untouched.
        if (plan.blueprint() == null) {
            throw new IOException("Build plan " + plan.id() + " has no blueprint to export");
        }
        Files.createDirectories(dir);
        // Every character outside letters, digits, '.', '_' and '-' becomes '_': "modern house"
        // gives "modern_house.litematic".
        String fileName = plan.blueprint().name().replaceAll("[^a-zA-Z0-9._-]", "_");
        litematicParser.save(plan.blueprint(), dir.resolve(fileName + ".litematic"));

        List<String> lines = new ArrayList<>();
        StructurePlanner.MaterialList materials = plan.materialList();
        // A null material list still writes materials.txt, empty.
        if (materials != null) {
            for (Map.Entry<String, Long> e : materials.blockCounts().entrySet()) {
                lines.add(e.getKey() + " " + e.getValue());
            }
        }
        // Lines follow the map's iteration order; an existing file is replaced.
        Files.write(dir.resolve("materials.txt"), lines);
    }
}
