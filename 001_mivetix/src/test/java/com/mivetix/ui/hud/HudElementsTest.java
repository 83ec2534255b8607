/*
 * Boots the core, renders five HUD elements into one batch and checks the text each draws. It then
 * checks focus cycling over HUD elements and creating a widget from a registered factory. Drawn
 * text is read back in render order, so the order of the list sets the index where each element's
 * text lands.
 */
package com.mivetix.ui.hud;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.render.batch.BatchDrawingContext;
import com.mivetix.render.batch.BatchDrawingContext.DrawnText;
import com.mivetix.render.batch.GpuBatcherImpl;
import com.mivetix.ui.accessibility.FocusController;
import com.mivetix.ui.widget.WidgetRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class HudElementsTest {

    @TempDir
    Path dir;

    @Test
    void hudElementsDrawTheirValuesAndFocusAndWidgetsFollowTheirRules() {
        System.setProperty("hero.client.config.dir", dir.toString());
        Locale locale = Locale.getDefault();
        // String formatting follows the default locale, so the root locale keeps a decimal point
        // in the coordinate text; the previous default is restored in finally.
        Locale.setDefault(Locale.ROOT);
        MiveTix core = MiveTix.bootstrap();
        try {
            var services = core.services();
            BatchDrawingContext ctx = services.require(BatchDrawingContext.class);
            GpuBatcherImpl batcher = services.require(GpuBatcherImpl.class);
            FpsHudElement fps = services.require(FpsHudElement.class);
            ArmorHud armor = services.require(ArmorHud.class);
            CompassHud compass = services.require(CompassHud.class);
            CoordinatesHud coords = services.require(CoordinatesHud.class);
            KeystrokesHud keys = services.require(KeystrokesHud.class);

            fps.tick();
            armor.updateSlot(0, "helmet", 50, 100);
            compass.update(-30, null);
            coords.update(12.5, 64, -3.25, "overworld", "NW");
            keys.updateKey(0, true);

            batcher.begin();
            for (var hud : List.of(fps, armor, compass, coords, keys)) {
                hud.render(ctx, 0f);
            }
            batcher.end();
            List<DrawnText> drawn = ctx.drawnText();
            assertEquals(new DrawnText("1 FPS", 4, 4, 0xFFF44336), drawn.get(0));
            assertEquals(new DrawnText("50", 7, 2, 0xFFFFC107), drawn.get(1));
            assertEquals("NW (-30)", drawn.get(2).text());
            assertEquals("Plains", drawn.get(3).text());
            assertEquals("XYZ: 12.5 / 64.0 / -3.3  [overworld] NW", drawn.get(4).text());
            // Key 0 was pressed, so its label W is expected in a different colour from A, which
            // was not.
            assertEquals(new DrawnText("W", 37, 9, 0xFF000000), drawn.get(5));
            assertEquals(new DrawnText("A", 13, 33, 0xFFFFFFFF), drawn.get(6));
            assertTrue(batcher.batchCount() > 0);

            FocusController focus = services.require(FocusController.class);
            focus.register(armor);
            focus.register(coords);
            focus.register(compass);
            // Three are registered but only two count as focusable; the steps below cycle over
            // compass and armor.
            assertEquals(2, focus.focusableCount());
            focus.focusNext();
            assertSame(compass, focus.getFocused());
            // Two more steps land on compass again, so the cycle has two stops and wraps around.
            focus.focusNext();
            focus.focusNext();
            assertSame(compass, focus.getFocused());
            focus.focusPrevious();
            assertSame(armor, focus.getFocused());

            WidgetRegistry widgets = services.require(WidgetRegistry.class);
            widgets.register("keystrokes", KeystrokesHud::new);
            assertInstanceOf(KeystrokesHud.class, widgets.create("keystrokes", "keys-2"));
            // A name with no registered factory gives null rather than throwing.
            assertNull(widgets.create("radar", "r"));
        } finally {
            core.shutdown();
            Locale.setDefault(locale);
        }
    }
}
