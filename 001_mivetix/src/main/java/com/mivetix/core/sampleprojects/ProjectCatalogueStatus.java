/*
 * Catalogue counts: all projects, and those validated, deprecated and featured.
 */
package com.mivetix.core.sampleprojects;

public record ProjectCatalogueStatus(int totalProjects, int validatedProjects, int deprecatedProjects,
                                     int featuredProjects) {}
