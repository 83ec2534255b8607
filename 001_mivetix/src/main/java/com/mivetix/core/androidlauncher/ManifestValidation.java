/*
 * Whether a manifest validated, with the list of errors found.
 */
package com.mivetix.core.androidlauncher;

import java.util.List;

public record ManifestValidation(boolean valid, List<String> errors) {
}
