/*
 * Whether a creative project is worked on alone or shared.
 */
package com.mivetix.core.creative;

public enum CollaborationState {
    SOLO,
    SHARED
}
