package com.mivetix.api.ui;

/**
 * A piece of UI a plugin adds: a HUD element, a dock panel or a part of a screen.
 */
public interface Component {
}
