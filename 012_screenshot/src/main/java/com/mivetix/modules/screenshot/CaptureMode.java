/*
 * Four capture modes; ScreenshotEnhancer lowercases the constant name into suggested filenames.
 */
package com.mivetix.modules.screenshot;

public enum CaptureMode {
    VIEWPORT, UI_ELEMENT, FULL_WINDOW, SELECTED_REGION
}
