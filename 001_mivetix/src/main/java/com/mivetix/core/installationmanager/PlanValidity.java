/*
 * Holds a validity flag for a plan, together with its list of error messages.
 */
package com.mivetix.core.installationmanager;

import java.util.List;

public record PlanValidity(boolean valid, List<String> errors) {}
