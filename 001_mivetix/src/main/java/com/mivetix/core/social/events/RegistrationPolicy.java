package com.mivetix.core.social.events;

/**
 * OPEN lets anyone register while the event takes registrations; CLOSED lets no one.
 */
public enum RegistrationPolicy {
    OPEN,
    CLOSED
}
