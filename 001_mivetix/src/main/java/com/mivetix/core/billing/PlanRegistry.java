/*
 * Keeps subscription plans keyed by id in a concurrent map. Registration refuses a null plan, a
 * null id and an id that is already present, so a plan can only be replaced by unregistering it
 * first. Lookups return null or an empty list for null input.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Plan registry for managing subscription plans.
 */
public class PlanRegistry {

    private static final Logger log = LoggerFactory.getLogger(PlanRegistry.class);

    /**
     * When a user subscribes, price and currency set the amount and currency of the invoice that
     * is created.
     */
    public record Plan(String id, String name, String tier, double price,
                       String currency, int durationDays) {}

    private final ConcurrentHashMap<String, Plan> plans = new ConcurrentHashMap<>();

    public boolean registerPlan(Plan plan) {
        if (plan == null || plan.id() == null) {
            log.warn("Cannot register null plan or plan with null id");
            return false;
        }
        // A duplicate id is refused and the plan already registered stays in place.
        if (plans.containsKey(plan.id())) {
            log.warn("Plan with id {} already registered", plan.id());
            return false;
        }
        plans.put(plan.id(), plan);
        log.debug("Registered plan: {} ({})", plan.name(), plan.id());
        return true;
    }

    public boolean unregisterPlan(String planId) {
        if (planId == null) {
            return false;
        }
        // remove returns null when no plan had this id, which is reported as false.
        Plan removed = plans.remove(planId);
        if (removed != null) {
            log.debug("Unregistered plan: {}", planId);
            return true;
        }
        return false;
    }

    public Plan getPlan(String planId) {
        if (planId == null) {
            return null;
        }
        return plans.get(planId);
    }

    public List<Plan> allPlans() {
        // Returns a copy in no guaranteed order, since ConcurrentHashMap does not keep insertion
        // order.
        return new ArrayList<>(plans.values());
    }

    public List<Plan> findByTier(String tier) {
        if (tier == null) {
            return List.of();
        }
        // The tier must match exactly with equals, so plans whose tier is null never match.
        return plans.values().stream()
                .filter(p -> tier.equals(p.tier()))
                .collect(Collectors.toList());
    }

    public int count() {
        return plans.size();
    }
}
