package com.mivetix.core.module.graph;

/**
 * Thrown when modules cannot be ordered: a dependency is not registered, or dependencies form a
 * cycle.
 */
public class ModuleDependencyException extends RuntimeException {

    public ModuleDependencyException(String message) {
        super(message);
    }
}
