package com.mivetix.modules.profiles.model;

/**
 * Constants for the hero profile module.
 */
public final class ProfileConstants {

    /**
     * Not instantiable; CURRENT_SCHEMA_VERSION is the target ProfileMigrator migrates profiles up
     * to.
     */
    private ProfileConstants() {}

    /** Current profile schema version. */
    public static final int CURRENT_SCHEMA_VERSION = 4;
}
