package com.mivetix.core.antitamper;

/** A violation the runtime guard found, at the risk level of the check that found it. */
public record SecurityViolation(String description, String severity, long detectedAt) {
}
