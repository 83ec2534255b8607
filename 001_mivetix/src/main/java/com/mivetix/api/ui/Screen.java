package com.mivetix.api.ui;

/**
 * A whole screen a plugin adds to the client.
 */
public interface Screen {
}
