/*
 * Translation progress of one project: total keys, translated and reviewed counts, and progress.
 */
package com.mivetix.core.translation;

public record ProjectProgress(String projectId, int totalKeys, long translatedKeys, long reviewedKeys,
                              double progress) {}
