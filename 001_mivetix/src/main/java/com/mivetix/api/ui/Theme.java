package com.mivetix.api.ui;

/**
 * A look for the client's UI, known by its id.
 */
public interface Theme {

    String id();
}
