/*
 * Checks that the focus controller keeps focus on the widget itself, not on its place in the
 * navigation order.
 */
package com.mivetix.ui.accessibility;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AccessibilityTest {

    record Widget(String widgetId, int navigationOrder) implements AccessibleWidget {
        public boolean isFocusable() { return true; }
    }

    @Test
    void focusStaysOnItsWidgetWhenOthersComeAndGo(@TempDir Path dir) {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            FocusController focus = core.services().require(FocusController.class);
            Widget b = new Widget("b", 2);
            focus.register(new Widget("a", 1));
            focus.register(b);
            focus.register(new Widget("c", 3));
            focus.focus("b");
            // Removing a widget ahead of b, and then adding one with order 0, both shift b's place
            // in the order; focus must stay on b after each.
            focus.unregister("a");
            assertSame(b, focus.getFocused());
            focus.register(new Widget("z", 0));
            assertSame(b, focus.getFocused());
        } finally {
            core.shutdown();
        }
    }
}
