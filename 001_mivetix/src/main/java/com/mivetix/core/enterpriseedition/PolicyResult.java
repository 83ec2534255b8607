/*
 * One policy's evaluation: compliant or not, listed violations, evaluation instant.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;
import java.util.List;

public record PolicyResult(String policyId, String policyName, boolean compliant, List<String> violations,
                           Instant evaluatedAt) {}
