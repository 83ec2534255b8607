/*
 * A validation outcome, with errors and warnings kept in separate lists.
 */
package com.mivetix.core.instancemanager;

import java.util.List;

public record ValidationReport(boolean valid, List<String> errors, List<String> warnings) {}
