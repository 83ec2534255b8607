package com.mivetix.core.screenshotstudio;

/**
 * The screenshot studio entry that the mod's bootstrap creates among its tools.
 */
public class ScreenshotStudioManager {
}
