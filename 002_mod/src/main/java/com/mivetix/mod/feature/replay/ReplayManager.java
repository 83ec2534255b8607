package com.mivetix.mod.feature.replay;

import java.util.List;

// SKELETON: to be replaced by the real implementation.
public class ReplayManager {
    public static void startRecording() { }
    public static void stopRecording() { }
    public static boolean isRecording() { return false; }
    public static String getStatus() { return ""; }
    public static List<String> getRecordings() { return List.of(); }
    public static void deleteRecording(int index) { }
}
