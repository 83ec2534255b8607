/*
 * Release channels from most to least stable; manifest filtering compares their ordinals.
 */
package com.mivetix.modules.updater;

public enum UpdateChannel {
    STABLE,
    BETA,
    ALPHA,
    DEV
}
