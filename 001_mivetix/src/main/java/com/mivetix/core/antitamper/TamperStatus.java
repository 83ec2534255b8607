package com.mivetix.core.antitamper;

/** The anti-tamper state: intact while no integrity check has failed. */
public record TamperStatus(boolean intact, int checksPassed, int checksFailed, int violations, String riskLevel) {
}
