/*
 * Lets the player place HUD elements by dragging boxes over an editor backdrop. The constructor
 * loads HudLayout and builds seven elements, each at its stored position or a default. A mouse
 * press picks the topmost unlocked element under the cursor and records the grab offset; dragging
 * moves it, optionally snapped to gridSize, and release ends the drag. Positions reach HudLayout
 * only through saveLayout, which Save and Close call, while Reset reloads HudLayout. The grid and
 * snap toggles flip a flag and rebuild every widget so the labels show the new state.
 */
package com.mivetix.mod.screen;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.hud.HudLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class HeroHudEditorScreen extends class_437 {
   private final class_437 parent;
   /**
    * Drawing and hit-testing both follow this list: later entries are drawn on top and are tested
    * first.
    */
   private final List<HudElement> elements = new ArrayList<>();
   private boolean editing = false;
   private boolean snapToGrid = false;
   private boolean showGrid = false;
   private int gridSize = 10;
   /**
    * Index into elements, or -1 when nothing is selected; it stays set after release, so the last
    * moved element keeps its highlight.
    */
   private int selectedElement = -1;
   /**
    * Offset from the element's top-left corner to the point that was grabbed, so the element does
    * not jump to the cursor when a drag starts.
    */
   private int dragStartX = 0;
   private int dragStartY = 0;
   private boolean dragging = false;

   public HeroHudEditorScreen(class_437 parent) {
      super(class_2561.method_43470("HUD Editor"));
      this.parent = parent;
      this.loadElements();
   }

   /**
    * Called from the constructor before init and again by Reset. HudLayout.load() comes first so
    * that has(), getX and getY see the stored layout.
    */
   private void loadElements() {
      this.elements.clear();
      HudLayout.load();
      this.add("fps", "FPS Display", 80, 12);
      this.add("coords", "Coordinates", 120, 12);
      this.add("armor", "Armor HUD", 100, 40);
      this.add("potion", "Potion Effects", 100, 40);
      this.add("compass", "Compass", 160, 8);
      this.add("keystrokes", "Keystrokes", 70, 60);
      this.add("waypoints", "Waypoints", 100, 40);
   }

   private void add(String id, String name, int width, int height) {
      // A stored position is used whenever HudLayout has the id, otherwise defaultX/defaultY
      // apply. Every element starts visible and unlocked.
      int x = HudLayout.has(id) ? HudLayout.getX(id, 4, 4) : this.defaultX(id);
      int y = HudLayout.has(id) ? HudLayout.getY(id, 4, 4) : this.defaultY(id);
      this.elements.add(new HudElement(id, name, x, y, width, height, true, false));
   }

   /**
    * Every branch returns 4, so all elements default to the left edge.
    */
   private int defaultX(String id) {
      return switch (id) {
         case "keystrokes", "waypoints" -> 4;
         case "fps", "coords", "armor", "potion", "compass" -> 4;
         default -> 4;
      };
   }

   private int defaultY(String id) {
      return switch (id) {
         case "fps" -> 4;
         case "coords" -> 24;
         case "compass" -> 74;
         case "armor" -> 110;
         case "potion" -> 240;
         // Depends on the client window's height at the moment of the call, placing keystrokes 140
         // px above its bottom.
         case "keystrokes" -> net.minecraft.class_310.method_1551().method_22683().method_4502() - 140;
         case "waypoints" -> 300;
         default -> 40;
      };
   }

   protected void method_25426() {
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Add Element"), btn -> {})
            .method_46433(10, 35)
            .method_46437(80, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(
               class_2561.method_43470("Grid: " + (this.showGrid ? "ON" : "OFF")),
               btn -> {
                  this.showGrid = !this.showGrid;
                  // Labels are fixed strings built in init, so clearing the widgets and re-running
                  // init is what updates the button text. Without the clear, every button would be
                  // added a second time.
                  this.refreshLayout();
               }
            )
            .method_46433(100, 35)
            .method_46437(60, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(
               class_2561.method_43470("Snap: " + (this.snapToGrid ? "ON" : "OFF")),
               btn -> {
                  this.snapToGrid = !this.snapToGrid;
                  this.refreshLayout();
               }
            )
            .method_46433(165, 35)
            .method_46437(60, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Save"), btn -> this.saveLayout())
            .method_46433(this.field_22789 - 170, this.field_22790 - 30)
            .method_46437(80, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Reset"), btn -> {
               // Reloads from HudLayout, so saved positions come back and any unsaved drags are
               // dropped.
               this.loadElements();
               this.refreshLayout();
            })
            .method_46433(this.field_22789 - 85, this.field_22790 - 30)
            .method_46437(80, 20)
            .method_46431()
      );
      this.method_37063(
         class_4185.method_46430(class_2561.method_43470("Close"), btn -> {
               // Closing always saves first; with no parent, the screen is set to null, returning
               // to the game.
               this.saveLayout();
               if (this.parent != null) {
                  this.field_22787.method_1507(this.parent);
               } else {
                  this.field_22787.method_1507(null);
               }
            })
            .method_46433(this.field_22789 - 60, 5)
            .method_46437(50, 20)
            .method_46431()
      );
   }

   private void refreshLayout() {
      this.method_37067();
      this.method_25426();
   }

   private void saveLayout() {
      this.editing = false;

      for (HudElement el : this.elements) {
         HudLayout.set(el.id(), el.x(), el.y());
      }

      HudLayout.save();
   }

   public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
      // This is a super call, so the inherited backdrop is still drawn even though this class
      // overrides method_25420 with a no-op.
      super.method_25420(gui, mouseX, mouseY, delta);
      gui.method_25294(0, 0, this.field_22789, 30, -16119281);
      gui.method_25294(0, 30, this.field_22789, this.field_22790, -15066578);
      DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§lHUD Editor"), 10, 8, -8635667);
      DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§7Drag elements to reposition"), 10, 18, -9735552);
      if (this.showGrid) {
         // Grid lines are 1 px wide and spaced gridSize apart; with gridSize 10 and a width of
         // 427, vertical lines fall at 0 through 420.
         for (int gx = 0; gx < this.field_22789; gx += this.gridSize) {
            gui.method_25294(gx, 30, gx + 1, this.field_22790, 285212671);
         }

         for (int gy = 30; gy < this.field_22790; gy += this.gridSize) {
            gui.method_25294(0, gy, this.field_22789, gy + 1, 285212671);
         }
      }

      for (int i = 0; i < this.elements.size(); i++) {
         HudElement el = this.elements.get(i);
         if (el.visible()) {
            int ex = el.x();
            int ey = el.y();
            // The selected element gets the highlight fill and the others the plain one; a 1 px
            // strip then marks each top edge.
            int bg = i == this.selectedElement ? -8635667 : -14803403;
            gui.method_25294(ex, ey, ex + el.width(), ey + el.height(), bg);
            gui.method_25294(ex, ey, ex + el.width(), ey + 1, -14013878);
            DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470(el.name()), ex + 4, ey + 2, -1);
         }
      }

      // Widgets are drawn after the elements, so buttons appear above any element lying under
      // them.
      super.method_25394(gui, mouseX, mouseY, delta);
   }

   public boolean method_25402(double mouseX, double mouseY, int button) {
      // Header clicks go to widgets first, then to elements. Below it, elements are tested before
      // widgets, so an element over a button takes the click.
      if (mouseY < 30.0 && super.method_25402(mouseX, mouseY, button)) {
         return true;
      } else {
         // Walks backwards so the element drawn last, which is on top, wins the click; the edges
         // count as inside.
         for (int i = this.elements.size() - 1; i >= 0; i--) {
            HudElement el = this.elements.get(i);
            if (el.visible()
               && !el.locked()
               && mouseX >= el.x()
               && mouseX <= el.x() + el.width()
               && mouseY >= el.y()
               && mouseY <= el.y() + el.height()) {
               this.selectedElement = i;
               this.dragStartX = (int)mouseX - el.x();
               this.dragStartY = (int)mouseY - el.y();
               this.dragging = true;
               return true;
            }
         }

         // A miss clears the selection before the click is passed on to the widgets.
         this.selectedElement = -1;
         return super.method_25402(mouseX, mouseY, button);
      }
   }

   public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
      if (this.dragging && this.selectedElement >= 0 && this.selectedElement < this.elements.size()) {
         HudElement el = this.elements.get(this.selectedElement);
         // Example: an element at (4,24) grabbed at (30,30) stores the offset (26,6), and dragging
         // to (100,80) gives (74,74). With snap on, 74/10*10 gives (70,70); integer division
         // truncates toward zero, so -7 snaps to 0.
         int newX = (int)mouseX - this.dragStartX;
         int newY = (int)mouseY - this.dragStartY;
         if (this.snapToGrid) {
            newX = newX / this.gridSize * this.gridSize;
            newY = newY / this.gridSize * this.gridSize;
         }

         // Records are immutable, so the moved element replaces the old one at the same index,
         // which keeps its draw order and its selection.
         this.elements.set(this.selectedElement, new HudElement(el.id(), el.name(), newX, newY, el.width(), el.height(), el.visible(), el.locked()));
         return true;
      } else {
         return super.method_25403(mouseX, mouseY, button, dx, dy);
      }
   }

   public boolean method_25406(double mouseX, double mouseY, int button) {
      this.dragging = false;
      return super.method_25406(mouseX, mouseY, button);
   }

   public void method_25420(class_332 gui, int mouseX, int mouseY, float delta) {
      // The backdrop is drawn once at the start of method_25394, so the parent render draws none.
   }

   public record HudElement(String id, String name, int x, int y, int width, int height, boolean visible, boolean locked) {
   }
}
