package com.mivetix.core.ads;

/**
 * The ads part for sponsors. AdsManager holds it; no code calls it yet, so it has no members.
 */
public class SponsorManager {
}
