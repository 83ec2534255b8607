package com.mivetix.core.creator;

/**
 * Creator economy diagnostics, one of the subsystems the CreatorEconomyManager builds and hands out.
 */
public class CreatorDiagnostics {
}
