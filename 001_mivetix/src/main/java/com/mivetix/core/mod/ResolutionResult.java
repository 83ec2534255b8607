package com.mivetix.core.mod;

import java.util.List;

/**
 * Whether all of a mod's dependencies are installed, and those that are.
 */
public record ResolutionResult(String modId, boolean resolved, List<String> resolvedDependencies) {}
