package com.mivetix.ui.accessibility;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps focusable widgets sorted by navigationOrder and tracks focus as an index into that list.
 */
public class FocusController {

    private static final Logger log = LoggerFactory.getLogger(FocusController.class);

    private final List<AccessibleWidget> focusableWidgets = new ArrayList<>();
    private int focusedIndex = -1;
    private boolean focusCycleEnabled = true;

    public void register(final AccessibleWidget widget) {
        // Non-focusable widgets are silently ignored. The list is re-sorted after each add;
        // List.sort is stable, so equal orders keep their registration order. Focus stays on the
        // widget it was on.
        if (widget.isFocusable()) {
            final AccessibleWidget focused = getFocused();
            focusableWidgets.add(widget);
            focusableWidgets.sort((a, b) -> Integer.compare(a.navigationOrder(), b.navigationOrder()));
            focusedIndex = focusableWidgets.indexOf(focused);
        }
    }

    public void unregister(final String widgetId) {
        // Removes every widget with that id. Focus stays on the widget it was on if that one remains.
        final AccessibleWidget focused = getFocused();
        focusableWidgets.removeIf(w -> w.widgetId().equals(widgetId));
        if (focusableWidgets.contains(focused)) {
            focusedIndex = focusableWidgets.indexOf(focused);
        }
    }

    public void focusNext() {
        if (focusableWidgets.isEmpty()) return;
        // With cycling enabled, wraps from the last widget back to the first; otherwise focus stays
        // on the last. With nothing focused (-1) it lands on index 0.
        if (!focusCycleEnabled && focusedIndex == focusableWidgets.size() - 1) return;
        focusedIndex = (focusedIndex + 1) % focusableWidgets.size();
        log.info("Focus moved to: {}", focusableWidgets.get(focusedIndex).widgetId());
    }

    public void focusPrevious() {
        if (focusableWidgets.isEmpty()) return;
        // Adding size before the modulo keeps the result non-negative, so moving back from 0 wraps
        // to the last widget when cycling is enabled; otherwise focus stays on the first.
        if (!focusCycleEnabled && focusedIndex == 0) return;
        focusedIndex = (focusedIndex - 1 + focusableWidgets.size()) % focusableWidgets.size();
        log.info("Focus moved to: {}", focusableWidgets.get(focusedIndex).widgetId());
    }

    public void focus(final String widgetId) {
        for (int i = 0; i < focusableWidgets.size(); i++) {
            if (focusableWidgets.get(i).widgetId().equals(widgetId)) {
                // An unknown id leaves focus where it was.
                focusedIndex = i;
                return;
            }
        }
    }

    public AccessibleWidget getFocused() {
        // Returns null when nothing is focused or the index lies past the end after widgets were
        // removed.
        if (focusedIndex >= 0 && focusedIndex < focusableWidgets.size()) {
            return focusableWidgets.get(focusedIndex);
        }
        return null;
    }

    public void setFocusCycleEnabled(final boolean enabled) {
        this.focusCycleEnabled = enabled;
    }

    public boolean isFocusCycleEnabled() {
        return focusCycleEnabled;
    }

    public int focusableCount() {
        return focusableWidgets.size();
    }

    public void clear() {
        focusableWidgets.clear();
        focusedIndex = -1;
    }
}
