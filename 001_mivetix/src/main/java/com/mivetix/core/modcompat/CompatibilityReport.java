package com.mivetix.core.modcompat;

import java.util.List;

/**
 * The mods checked, the conflicts found, whether any is critical, and a one-line summary.
 */
public record CompatibilityReport(String reportId, List<ModInfo> mods, List<ConflictInfo> conflicts,
                                  boolean critical, String summary) {}
