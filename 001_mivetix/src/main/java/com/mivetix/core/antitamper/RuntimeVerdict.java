/*
 * A runtime check result: tampered flag, violations found, risk level and check time.
 */
package com.mivetix.core.antitamper;

import java.util.List;

public record RuntimeVerdict(boolean tampered, List<String> violations, String riskLevel, long checkedAt) {
}
