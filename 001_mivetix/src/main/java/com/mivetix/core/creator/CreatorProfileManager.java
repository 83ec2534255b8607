package com.mivetix.core.creator;

/**
 * Creator profiles, one of the subsystems the CreatorEconomyManager builds and hands out.
 */
public class CreatorProfileManager {
}
