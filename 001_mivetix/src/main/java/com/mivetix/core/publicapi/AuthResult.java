package com.mivetix.core.publicapi;

/**
 * Whether a token holds a scope, and why not.
 */
public record AuthResult(boolean authenticated, String message) {}
