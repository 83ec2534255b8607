package com.mivetix.core.creatortoolkit;

/**
 * The workflow a project follows, by name.
 */
public record CreatorWorkflow(String name) {}
