package com.mivetix.ui.hud;

/**
 * An element drawn over the game. Higher layers are drawn on top.
 */
public interface HudElement {

    int layer();

    /** Clicks pass through to what lies under the element. */
    boolean isClickThrough();

    /** The player may move it around the screen. */
    boolean isMovable();
}
