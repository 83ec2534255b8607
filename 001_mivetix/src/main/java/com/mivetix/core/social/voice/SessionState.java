/*
 * A voice session's state; once TERMINATED, addParticipant refuses everyone.
 */
package com.mivetix.core.social.voice;

public enum SessionState {
    ACTIVE,
    TERMINATED
}
