/*
 * Result of checking the environment: validity, warnings and errors.
 */
package com.mivetix.core.steamdeck;

import java.util.List;

public record EnvValidation(boolean valid, List<String> warnings, List<String> errors) {
}
