package com.mivetix.ui.component;

import com.mivetix.ui.accessibility.AccessibleWidget;
import com.mivetix.ui.widget.Widget;

/**
 * Base of the UI components: an id and a box on the screen. Components the player can move take
 * keyboard focus, in layer order.
 */
public abstract class AbstractComponent implements Widget, AccessibleWidget, com.mivetix.api.ui.Component {

    protected final String id;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean visible = true;

    protected AbstractComponent(String id, int x, int y, int width, int height) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int layer() {
        return 0;
    }

    public boolean isClickThrough() {
        return false;
    }

    public boolean isMovable() {
        return false;
    }

    /** Places the component with its top-left corner at x, y. */
    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String widgetId() {
        return id;
    }

    @Override
    public boolean isFocusable() {
        return visible && isMovable();
    }

    @Override
    public int navigationOrder() {
        return layer();
    }
}
