package com.mivetix.core.modcompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the detected mods, in the order they were detected, and the compatibility reports.
 */
public class CompatStore {
    private final List<ModInfo> mods = new CopyOnWriteArrayList<>();
    private final List<CompatibilityReport> reports = new CopyOnWriteArrayList<>();

    public void addMod(ModInfo mod) { mods.add(mod); }

    public List<ModInfo> getDetectedMods() { return List.copyOf(mods); }

    public void addReport(CompatibilityReport report) { reports.add(report); }
}
