/*
 * The stages of an event; only REGISTRATION lets isRegistrationOpen return true.
 */
package com.mivetix.core.social.events;

public enum EventStatus {
    DRAFT,
    PUBLISHED,
    REGISTRATION,
    ACTIVE,
    COMPLETED,
    ARCHIVED
}
