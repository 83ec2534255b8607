package com.mivetix.core.expansion;

import java.util.List;
import java.util.Map;

/**
 * The registered modules with their dependencies, and how many validations passed and failed.
 */
public record ArchitectureReport(int totalModules, int validModules, int failedModules, List<String> moduleNames,
                                 Map<String, List<String>> dependencies) {}
