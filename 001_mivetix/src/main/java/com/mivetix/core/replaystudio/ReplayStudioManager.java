package com.mivetix.core.replaystudio;

/**
 * The replay studio entry that the mod's bootstrap creates among its tools.
 */
public class ReplayStudioManager {
}
