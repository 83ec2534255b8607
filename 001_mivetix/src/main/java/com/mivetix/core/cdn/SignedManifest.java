/*
 * A release manifest with its signature and the signer's name.
 */
package com.mivetix.core.cdn;

public record SignedManifest(ReleaseManifest manifest, String signature, String signer) {}
