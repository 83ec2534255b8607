package com.mivetix.core.social.presence;

/**
 * What a user is doing, such as playing a server or world.
 */
public record ActivityDescriptor(String type, String detail) {
}
