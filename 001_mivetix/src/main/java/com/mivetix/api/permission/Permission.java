package com.mivetix.api.permission;

/**
 * A named permission with the level a subject has when nothing was granted.
 */
public record Permission(String id, PermissionLevel defaultLevel) {

    /** Levels in rising order; a level passes a check for itself and every level before it. */
    public enum PermissionLevel {
        NONE,
        USER,
        ADMIN;

        public boolean isAtLeast(PermissionLevel required) {
            return ordinal() >= required.ordinal();
        }
    }
}
