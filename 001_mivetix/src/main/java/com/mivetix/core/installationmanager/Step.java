/*
 * One step, held as an id, a type string and a description.
 */
package com.mivetix.core.installationmanager;

public record Step(String id, String type, String description) {}
