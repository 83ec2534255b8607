/*
 * An environment check outcome: a validity flag, with warnings and errors kept in separate lists.
 */
package com.mivetix.core.ios;

import java.util.List;

public record EnvValidation(boolean valid, List<String> warnings, List<String> errors) {
}
