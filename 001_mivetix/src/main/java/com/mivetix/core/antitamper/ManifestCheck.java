/*
 * Result of checking one manifest: path, validity, version and message.
 */
package com.mivetix.core.antitamper;

public record ManifestCheck(String manifestPath, boolean valid, String version, String message) {
}
