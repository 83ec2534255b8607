package com.mivetix.core.launcher;

/**
 * The launcher's compatibility checks, handed out by PrimaryManager.compatibilityManager(). The
 * launcher asks it nothing yet.
 */
public class CompatibilityManager {
}
