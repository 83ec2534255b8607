/*
 * A project milestone with a completion flag and the instant it was created.
 */
package com.mivetix.core.creative;

import java.time.Instant;

public record Milestone(String milestoneId, String title, String description, boolean completed, Instant created) {
}
