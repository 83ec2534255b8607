package com.mivetix.core.update;

/**
 * One part of an update: DownloadPipeline fetches it from url and checks its SHA-256 against
 * integrityHash (hex).
 */
public record UpdateComponent(String id, String name, String url, String integrityHash) {}
