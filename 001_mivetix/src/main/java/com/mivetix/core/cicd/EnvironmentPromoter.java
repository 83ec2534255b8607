package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Moves builds along the environments dev, staging and production. A build goes to dev first, and
 * to each later environment only while it is the one deployed in the environment before. Each
 * environment keeps its deployments, the latest on top, so a rollback returns to the one before.
 */
public class EnvironmentPromoter {

    private static final Logger log = LoggerFactory.getLogger(EnvironmentPromoter.class);

    private static final List<String> ENVIRONMENTS = List.of("dev", "staging", "production");

    private final ConcurrentHashMap<String, Deque<DeploymentRecord>> deployments = new ConcurrentHashMap<>();

    public boolean validateEnvironment(String environment) {
        return ENVIRONMENTS.contains(environment);
    }

    public synchronized PromotionResult promote(String buildId, String environment) {
        int index = ENVIRONMENTS.indexOf(environment);
        if (index < 0) {
            return new PromotionResult(buildId, environment, false, "Unknown environment: " + environment);
        }
        if (index > 0) {
            String before = ENVIRONMENTS.get(index - 1);
            DeploymentRecord previous = getCurrentDeployment(before);
            if (previous == null || !previous.buildId().equals(buildId)) {
                return new PromotionResult(buildId, environment, false, "Build is not deployed in " + before);
            }
        }
        deployments.computeIfAbsent(environment, k -> new ArrayDeque<>()).push(
                new DeploymentRecord(UUID.randomUUID().toString(), buildId, environment, System.currentTimeMillis()));
        log.info("Promoted build {} to {}", buildId, environment);
        return new PromotionResult(buildId, environment, true, "Promoted to " + environment);
    }

    /** The deployment now in the environment, or null when there is none. */
    public synchronized DeploymentRecord getCurrentDeployment(String environment) {
        Deque<DeploymentRecord> history = deployments.get(environment);
        return history == null ? null : history.peek();
    }

    /** Returns the environment to its deployment before the current one; false when there is none. */
    public synchronized boolean rollback(String environment) {
        Deque<DeploymentRecord> history = deployments.get(environment);
        if (history == null || history.size() < 2) {
            return false;
        }
        DeploymentRecord removed = history.pop();
        log.info("Rolled back {} from build {} to {}", environment, removed.buildId(), history.peek().buildId());
        return true;
    }
}
