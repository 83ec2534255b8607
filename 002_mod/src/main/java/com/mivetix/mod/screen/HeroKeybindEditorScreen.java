/*
 * Lists every mapping from the keybind manager as a clickable row and rebinds the clicked one to
 * the next key pressed. Render and click both walk getMappings() in the same order, with the same
 * 24 px step starting at 40 minus scrollOffset, so a click lands on the row drawn there; the two
 * loops must change together. A click stores the row's name in capturingKeybind, and the next key
 * press either applies that key to the mapping or, for ESC, cancels the capture.
 */
package com.mivetix.mod.screen;

import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixMod;
import com.mivetix.mod.keybind.KeybindManager;

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public class HeroKeybindEditorScreen extends class_437 {
   private final class_437 parent;
   private final KeybindManager keybindManager;
   /**
    * Holds the name of the row waiting for a key, used as a key into getMappings(), or null when
    * no capture is active.
    */
   private String capturingKeybind = null;
   /**
    * How many pixels the list is moved up; the scroll handler keeps it at 0 or more, with no upper
    * limit.
    */
   private int scrollOffset = 0;

   public HeroKeybindEditorScreen(class_437 parent) {
      super(class_2561.method_43470("Keybind Editor"));
      this.parent = parent;
      this.keybindManager = MiveTixMod.getKeybindManager();
   }

   protected void method_25426() {
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Reset All"), btn -> {
               // Runs the manager's registration again, then rebuilds the widgets.
               this.keybindManager.registerAll();
               this.rebuild();
            })
            .method_46433(10, this.field_22790 - 30)
            .method_46437(80, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.field_22787.method_1507(this.parent))
            .method_46433(this.field_22789 - 60, 5)
            .method_46437(50, 20)
            .method_46431()
      );
   }

   public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
      super.method_25420(gui, mouseX, mouseY, delta);
      gui.method_25294(0, 0, this.field_22789, 30, -16119281);
      DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§lMiveTix"), 10, 8, -8635667);
      gui.method_25294(0, 30, this.field_22789, this.field_22790, -15066578);
      // The second title starts just after the bold "MiveTix " text, as the font measures it, so
      // the two read as one header.
      DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§lKeybind Editor"), 10 + this.field_22793.method_1727("§lMiveTix "), 8, -8635667);
      DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§7Click a row to rebind, press ESC to clear"), 10, 18, -9735552);
      int y = 40 - this.scrollOffset;

      for (Map.Entry<String, class_304> entry : this.keybindManager.getMappings().entrySet()) {
         String name = entry.getKey();
         class_304 mapping = entry.getValue();
         // Hover highlights a row only when its top lies between 35 and height-35, the same test
         // the click handler uses. Each row is 22 px tall, with a 1 px line on its last pixel.
         int bg = y >= 35 && y <= this.field_22790 - 35 && mouseX >= 10 && mouseX <= this.field_22789 - 10 && mouseY >= y && mouseY <= y + 22 ? -14342843 : -14803403;
         gui.method_25294(10, y, this.field_22789 - 10, y + 22, bg);
         gui.method_25294(10, y + 21, this.field_22789 - 10, y + 22, -14013878);
         DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470(name), 20, y + 4, -1);
         DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§7" + mapping.method_16007().getString()), this.field_22789 - 80, y + 4, -14498466);
         y += 24;
      }

      super.method_25394(gui, mouseX, mouseY, delta);
   }

   public boolean method_25402(double mouseX, double mouseY, int button) {
      // Buttons take the click first, so a row scrolled or extended beneath one does not.
      if (super.method_25402(mouseX, mouseY, button)) {
         return true;
      }
      int y = 40 - this.scrollOffset;

      for (Map.Entry<String, class_304> entry : this.keybindManager.getMappings().entrySet()) {
         // Only rows inside the same 35 px band used for the hover highlight take clicks.
         if (y >= 35 && y <= this.field_22790 - 35 && mouseX >= 10.0 && mouseX <= this.field_22789 - 10 && mouseY >= y && mouseY <= y + 22) {
            this.capturingKeybind = entry.getKey();
            return true;
         }

         y += 24;
      }

      return false;
   }

   public boolean method_25404(int key, int scanCode, int modifiers) {
      // ESC never becomes a binding: during a capture it only ends the capture and leaves the
      // mapping unchanged, and otherwise it returns to the parent.
      if (key == GLFW.GLFW_KEY_ESCAPE) {
         if (this.capturingKeybind != null) {
            this.capturingKeybind = null;
            return true;
         }

         this.field_22787.method_1507(this.parent);
         return true;
      } else {
         if (this.capturingKeybind != null) {
            class_304 mapping = this.keybindManager.getMappings().get(this.capturingKeybind);
            if (mapping != null) {
               try {
                  // The input key is built from both the key code and the scan code, and the
                  // mapping changes only when this yields a key.
                  class_3675.class_306 inputKey = class_3675.method_15985(key, scanCode);
                  if (inputKey != null) {
                     mapping.method_1422(inputKey);
                     LoggerFactory.getLogger(HeroKeybindEditorScreen.class).info("Rebound '{}' to {}", this.capturingKeybind, inputKey.method_1441());
                  }
               } catch (Exception e) {
               }
            }

            // The capture ends after any single key, whether or not the rebind took effect.
            this.capturingKeybind = null;
            return true;
         } else {
            return super.method_25404(key, scanCode, modifiers);
         }
      }
   }

   public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
      // A positive scrollY moves the list back toward its start, 15 px per notch: an offset of 30
      // with scrollY 1 gives 15. The clamp stops at 0, so the first row never starts below y 40.
      this.scrollOffset = Math.max(0, this.scrollOffset - (int)(scrollY * 15.0));
      return true;
   }

   public void method_25420(class_332 gui, int mouseX, int mouseY, float delta) {
      // The backdrop is drawn once at the start of method_25394, so the parent render draws none.
   }

   /**
    * Clears all widgets before init adds them again, so Back and Reset All are not duplicated.
    */
   private void rebuild() {
      this.method_37067();
      this.method_25426();
   }
}
