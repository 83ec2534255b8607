package com.mivetix.mod.feature.screenshot;

import java.util.List;

// SKELETON: to be replaced by the real implementation.
public class ScreenshotManager {
    public static void capture() { }
    public static List<String> listNames() { return List.of(); }
}
