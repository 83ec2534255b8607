package com.mivetix.core.shader;

import java.util.List;

/**
 * Whether a shader runs on a Minecraft version, with the issues found.
 */
public record CompatibilityResult(String shaderId, String mcVersion, boolean compatible, List<String> issues) {
}
