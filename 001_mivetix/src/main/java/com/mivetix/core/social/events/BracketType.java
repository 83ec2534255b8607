/*
 * The bracket formats an event can use; single elimination is the only one.
 */
package com.mivetix.core.social.events;

public enum BracketType {
    SINGLE_ELIMINATION
}
