/*
 * Stores organization policies in memory under random UUIDs and checks them for compliance. The
 * rules are kept as an opaque string. Evaluation only checks that the policy is active and that
 * some non-blank rules text exists, and a policy is compliant exactly when neither check adds a
 * violation. evaluateAll and getViolations scan every stored policy, pick the organization's ones
 * and evaluate each by id through evaluatePolicy.
 */
package com.mivetix.core.enterpriseedition;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for managing and evaluating organization policies.
 */
public class PolicyEngine {

    private static final Logger log = LoggerFactory.getLogger(PolicyEngine.class);
    private final Map<String, PolicyRecord> policies = new ConcurrentHashMap<>();

    /**
     * Create a new policy.
     */
    public PolicyRecord createPolicy(String organizationId, String name, String rules) {
        String id = UUID.randomUUID().toString();
        // New policies start active, and updatePolicy carries the active flag over unchanged.
        PolicyRecord record = new PolicyRecord(id, organizationId, name, rules, Instant.now(), true);
        policies.put(id, record);
        log.info("Policy created: {} for organization {}", id, organizationId);
        return record;
    }

    /**
     * Get a policy by ID.
     */
    public PolicyRecord getPolicy(String policyId) {
        return policies.get(policyId);
    }

    /**
     * Update a policy's rules.
     */
    public PolicyRecord updatePolicy(String policyId, String rules) {
        PolicyRecord existing = policies.get(policyId);
        if (existing == null) return null;
        PolicyRecord updated = new PolicyRecord(
                policyId, existing.organizationId(), existing.name(),
                rules, existing.createdAt(), existing.active());
        policies.put(policyId, updated);
        log.info("Policy updated: {}", policyId);
        return updated;
    }

    /**
     * Evaluate a specific policy: it must be active and have rules defined.
     */
    public PolicyResult evaluatePolicy(String policyId) {
        PolicyRecord policy = policies.get(policyId);
        if (policy == null) return null;
        List<String> violations = new ArrayList<>();
        if (!policy.active()) {
            violations.add("Policy is inactive");
        }
        // isBlank treats whitespace-only rules as missing. For example, an active policy with
        // rules "  " gets one violation and is non-compliant, while an inactive policy with no
        // rules gets both messages.
        if (policy.rules() == null || policy.rules().isBlank()) {
            violations.add("Policy has no rules defined");
        }
        boolean compliant = violations.isEmpty();
        return new PolicyResult(policyId, policy.name(), compliant, violations, Instant.now());
    }

    /**
     * Evaluate all policies for an organization.
     */
    public List<PolicyResult> evaluateAll(String organizationId) {
        List<PolicyResult> results = new ArrayList<>();
        for (PolicyRecord policy : policies.values()) {
            if (policy.organizationId().equals(organizationId)) {
                // Each result is a fresh evaluation stamped with the current time, since nothing
                // is cached between calls; an organization with no policies yields an empty list.
                results.add(evaluatePolicy(policy.policyId()));
            }
        }
        return results;
    }

    /**
     * Get all policy violations for an organization.
     */
    public List<String> getViolations(String organizationId) {
        List<String> allViolations = new ArrayList<>();
        for (PolicyRecord policy : policies.values()) {
            if (policy.organizationId().equals(organizationId)) {
                PolicyResult result = evaluatePolicy(policy.policyId());
                if (result != null && !result.compliant()) {
                    // Messages from all non-compliant policies are flattened into one list without
                    // the policy id, so two policies that both lack rules produce the same message
                    // twice.
                    allViolations.addAll(result.violations());
                }
            }
        }
        return allViolations;
    }

    Map<String, PolicyRecord> getPolicies() {
        return policies;
    }
}
