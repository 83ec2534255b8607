/*
 * A creator, with a verified flag and a registration time.
 */
package com.mivetix.core.marketplaceservice;

public record CreatorProfile(String id, String name, boolean verified, long registeredAt) {}
