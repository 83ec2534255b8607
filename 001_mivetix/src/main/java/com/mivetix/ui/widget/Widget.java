package com.mivetix.ui.widget;

import com.mivetix.api.ui.DrawingContext;

/**
 * A UI element that is set up once, ticked with the game and drawn each frame.
 */
public interface Widget {

    void init();

    void tick();

    void render(DrawingContext ctx, float delta);
}
