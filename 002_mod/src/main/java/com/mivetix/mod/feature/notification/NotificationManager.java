package com.mivetix.mod.feature.notification;

import java.util.List;

// SKELETON: to be replaced by the real implementation.
public class NotificationManager {
    public static void success(String message) { }
    public static void info(String message) { }
    public static List<Toast> getActiveToasts() { return List.of(); }

    public static class Toast {
        public String message() { return ""; }
        public int getColor() { return 0; }
        public float getProgress() { return 0f; }
    }
}
