/*
 * A project's progress: total and translated key counts, and a progress value.
 */
package com.mivetix.core.localizationservice;

public record ProjectStatus(String projectId, String name, String status, int totalKeys, int translatedKeys,
                            double progress) {}
