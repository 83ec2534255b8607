package com.mivetix.mod.screen;

import java.util.ArrayList;
import java.util.List;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixBootstrap;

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
 * Command palette with one button per entry in commands, laid out in two columns; clicking a
 * button hands that command, without its placeholder arguments, to the player's connection.
 */
@Environment(EnvType.CLIENT)
public class HeroCommandScreen extends class_437 {
   private final MiveTixBootstrap bootstrap;
   private class_342 searchBar;
   private final List<class_4185> commandButtons = new ArrayList<>();
   /**
    * Each row is {label, description}. Only the label before any placeholder is ever sent, and the
    * description is not shown anywhere on this screen.
    */
   private static final String[][] commands = new String[][]{
      {"/hero dashboard", "Open the Hero Dashboard"},
      {"/hero social", "Open Social Hub"},
      {"/hero market", "Open Marketplace"},
      {"/hero profile", "View your profile"},
      {"/hero settings", "Open settings"},
      {"/friend <add|remove|list>", "Manage friends"},
      {"/guild <create|invite|list>", "Manage guilds"},
      {"/party <invite|join|leave>", "Manage parties"},
      {"/voice <join|leave>", "Voice chat control"},
      {"/macro <record|play|stop>", "Macro automation"},
      {"/screenshot", "Take a screenshot"},
      {"/replay", "Toggle replay recording"},
      {"/backup", "Create a backup"},
      {"/hero conflicts", "Check for incompatible mods"}
   };

   public HeroCommandScreen(MiveTixBootstrap bootstrap) {
      super(class_2561.method_43470("Command Palette"));
      this.bootstrap = bootstrap;
   }

   protected void method_25426() {
      class_310 mc = class_310.method_1551();
      int cx = this.field_22789 / 2;
      this.searchBar = new class_342(mc.field_1772, cx - 100, 10, 200, 20, class_2561.method_43470("Search commands..."));
      this.searchBar.method_1880(64);
      this.method_37063(this.searchBar);
      this.method_25395(this.searchBar);
      this.searchBar.method_25365(true);

      // Entries alternate left and right columns, 20 px per row. For example, i = 5 gives col 1
      // and row 2, so by = 80.
      this.commandButtons.clear();
      for (int i = 0; i < commands.length; i++) {
         String cmd = commands[i][0];
         int col = i % 2;
         int row = i / 2;
         // The right column starts just past the screen middle. With a width of 320, col 1 gives
         // bx = 10 + 145 = 155.
         int bx = 10 + col * (this.field_22789 / 2 - 15);
         int by = 40 + row * 20;
         this.commandButtons.add(this.method_37063(
            class_4185.method_46430(class_2561.method_43470(cmd), btn -> this.execute(cmd))
               .method_46433(bx, by)
               .method_46437(this.field_22789 / 2 - 20, 18)
               .method_46431()
         ));
      }

      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
            .method_46433(this.field_22789 - 60, 5)
            .method_46437(50, 20)
            .method_46431()
      );
   }

   private void execute(String cmd) {
      class_310 mc = class_310.method_1551();
      // Does nothing when there is no player or connection, for example on the title screen.
      if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
         // Strips the placeholder arguments, so "/friend <add|remove|list>" becomes "/friend" and
         // is sent as "friend" with the slash removed.
         String clean = cmd.split(" <")[0];
         mc.field_1724.field_3944.method_45730(clean.replace("/", ""));
      }
   }

   public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
      super.method_25394(gui, mouseX, mouseY, delta);
      class_327 font = class_310.method_1551().field_1772;
      String filter = this.searchBar.method_1882().toLowerCase();
      int shown = 0;

      // Only the commands matching the search are shown, moved up to the places computed here,
      // two to a row as in init.
      for (int i = 0; i < commands.length; i++) {
         String[] cmd = commands[i];
         class_4185 button = this.commandButtons.get(i);
         button.field_22764 = filter.isEmpty() || cmd[0].toLowerCase().contains(filter);
         if (button.field_22764) {
            int col = shown % 2;
            int bx = 10 + col * (this.field_22789 / 2 - 15);
            int by = 40 + shown / 2 * 20;
            button.method_46421(bx);
            button.method_46419(by);
            shown++;
         }
      }

      DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Click a command to execute"), 10, 52, 0);
   }
}
