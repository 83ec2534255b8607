package com.mivetix.core.security;

/**
 * The credential store each SecurityManager holds and hands out through credentials().
 */
public class CredentialStore {
}
