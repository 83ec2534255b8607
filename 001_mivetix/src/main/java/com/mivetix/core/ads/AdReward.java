/*
 * A reward of a given type and amount tied to one ad.
 */
package com.mivetix.core.ads;

public record AdReward(String adId, String type, int amount) {}
