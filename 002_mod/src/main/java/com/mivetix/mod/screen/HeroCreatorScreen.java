/*
 * Lists the core's creator projects with how many of their milestones are done, and beside them
 * the local player's creator revenue and payout figures. method_25426 builds a text field, a New
 * Project button and one Delete button per project. method_25394 draws the project rows from a
 * fresh listProjects call each frame. Both passes start at y 70 and step 14, so each Delete button
 * lines up with the project drawn at the same index. Each change calls method_41843 afterwards.
 * Projects come from the service container and the economy figures from the mod bootstrap.
 */
package com.mivetix.mod.screen;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.creator.CreatorEconomyManager;
import com.mivetix.core.creator.PayoutManager.Payout;
import com.mivetix.core.creatortoolkit.CreatorManager;
import com.mivetix.core.creatortoolkit.CreatorProject;
import com.mivetix.core.creatortoolkit.ProjectMilestone;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixMod;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The core's creator projects with their milestones, made and deleted here, and the local player's
 * creator economy figures: revenue and payouts.
 */
@Environment(EnvType.CLIENT)
public class HeroCreatorScreen extends class_437 {

    private class_342 nameField;

    public HeroCreatorScreen() {
        super(class_2561.method_43470("Creator Toolkit"));
    }

    /**
     * Fetched from the service container on every call rather than held in a field.
     */
    private static CreatorManager projects() {
        return MiveTix.getInstance().services().require(CreatorManager.class);
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        // Kept in a field because the New Project lambda reads the typed text only when the button
        // is pressed.
        nameField = method_37063(new class_342(mc.field_1772, 10, 28, 150, 20, class_2561.method_43470("Project name...")));
        method_37063(class_4185.method_46430(class_2561.method_43470("New Project"), btn -> {
            String name = nameField.method_1882().trim();
            // A blank or whitespace-only name creates nothing and leaves the screen as it is.
            if (name.isEmpty()) return;
            // The description is passed empty and the owner is the local player's UUID.
            projects().createProject(name, "", MiveTixMod.getBootstrap().player().getUUID());
            method_41843();
        }).method_46433(165, 28).method_46437(80, 20).method_46431());

        // Buttons use the same layout as the drawn rows, so the k-th Delete button sits at 68 +
        // 14k beside the k-th project.
        int y = 70;
        for (CreatorProject project : projects().listProjects()) {
            // The cut-off is the same one the drawing pass uses. With field_22790 at 240 the last
            // row is at y 210, giving 11 rows (70 to 210).
            if (y > this.field_22790 - 30) break;
            method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), btn -> {
                // The lambda captures this project, so it deletes by that project's id even if the
                // list has changed since the buttons were built.
                projects().deleteProject(project.projectId());
                method_41843();
            }).method_46433(200, y - 2).method_46437(44, 12).method_46431());
            y += 14;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lCreator Toolkit"), 10, 8, 0xFF7C3AED);
        List<CreatorProject> list = projects().listProjects();
        // The count covers every project, including those past the drawing cut-off.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fProjects (" + list.size() + ")"), 10, 56, 0);
        if (list.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No projects yet — name one, New Project."), 10, 70, 0);
        }
        int y = 70;
        for (CreatorProject project : list) {
            if (y > this.field_22790 - 30) break;
            List<ProjectMilestone> milestones = projects().getMilestones(project.projectId());
            // Counts the completed milestones, so a project with no milestones shows 0/0.
            long done = milestones.stream().filter(ProjectMilestone::completed).count();
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + project.name() + " §7" + done + "/" + milestones.size() + " milestones"), 10, y, 0);
            y += 14;
        }

        CreatorEconomyManager economy = MiveTixMod.getBootstrap().creatorEconomy();
        String me = MiveTixMod.getBootstrap().player().getUUID();
        // Sums the amounts of every pending payout for the local player; with none pending the sum
        // is 0.0.
        double pending = economy.payoutManager().getPendingPayouts(me).stream().mapToDouble(Payout::amount).sum();
        // Each line below moves ry down by lineH before drawing, so the four figures sit at 68,
        // 80, 92 and 104 under the heading at 56.
        int rx = 260, ry = 56, lineH = 12;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fEconomy"), rx, ry, 0);
        DrawStringCompat.draw(gui, font, class_2561.method_43470(String.format("§7Your revenue: §f$%.2f", economy.revenueManager().getRevenue(me))), rx, ry += lineH, 0);
        DrawStringCompat.draw(gui, font, class_2561.method_43470(String.format("§7Pending payouts: §f$%.2f", pending)), rx, ry += lineH, 0);
        // This is the number of entries in the payout history, not a sum of amounts.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Payouts requested: §f" + economy.payoutManager().getHistory(me).size()), rx, ry += lineH, 0);
        DrawStringCompat.draw(gui, font, class_2561.method_43470(String.format("§7Platform revenue: §f$%.2f", economy.revenueManager().totalPlatformRevenue())), rx, ry += lineH, 0);
    }
}
