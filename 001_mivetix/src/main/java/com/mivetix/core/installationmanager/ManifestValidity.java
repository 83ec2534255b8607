/*
 * Holds a validity flag for a manifest, together with its list of error messages.
 */
package com.mivetix.core.installationmanager;

import java.util.List;

public record ManifestValidity(boolean valid, List<String> errors) {}
