package com.mivetix.core.autoupdater;

/** One file of a release: the SHA-256 (hex) of its contents and its size in bytes. */
public record ReleaseFile(String sha256, long size) {}
