package com.mivetix.core.shader;

/**
 * A shader that cannot be used together with another one, and why.
 */
public record ConflictInfo(String shaderId, String conflictingShaderId, String reason) {
}
