package com.mivetix.core.repair;

import java.util.List;

/**
 * Whether safe mode is on, the modules it keeps off, how many modules are loaded, and how long safe
 * mode has run in milliseconds.
 */
public record SafeModeReport(boolean safeMode, List<String> disabledModules, int totalModules, long uptimeMs) {}
