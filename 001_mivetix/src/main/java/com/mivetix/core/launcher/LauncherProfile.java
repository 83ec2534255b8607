/*
 * A named profile; ValidationManager.validateAll accepts its ramMB only at 512 or more.
 */
package com.mivetix.core.launcher;

public record LauncherProfile(String id, String name, int ramMB) {}
