/*
 * Holds named validation rules grouped by target and runs them against a context map. registerRule
 * appends to a copy-on-write list for each target. validate runs every rule of a target in
 * registration order and collects one result per rule. validateAll reduces those results to a
 * single pass or fail.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 验证服务实现。
 *
 * 提供规则注册、规则验证功能。
 *
 */
public class ValidationService {

    private static final Logger log = LoggerFactory.getLogger(ValidationService.class);

    private final Map<String, List<ValidationRule>> rules = new ConcurrentHashMap<>();

    /** 注册验证规则 */
    public void registerRule(String target, ValidationRule rule) {
        // computeIfAbsent creates the list once per target, so concurrent registrations for the
        // same target share one list. Duplicate rules are kept.
        rules.computeIfAbsent(target, k -> new CopyOnWriteArrayList<>()).add(rule);
        log.debug("Registered validation rule for {}: {}", target, rule.name());
    }

    /** 执行验证 */
    public List<ValidationResult> validate(String target, Map<String, Object> context) {
        // An unknown target yields an empty rule list, so validate returns an empty list.
        List<ValidationRule> targetRules = rules.getOrDefault(target, List.of());
        List<ValidationResult> results = new ArrayList<>();

        for (ValidationRule rule : targetRules) {
            // All rules run even after a failure. An exception thrown by a check propagates, and
            // the results gathered so far are not returned.
            boolean passed = rule.check().test(context);
            results.add(new ValidationResult(rule.name(), rule.description(), passed));
            if (!passed) {
                log.warn("Validation failed for {}: {} - {}", target, rule.name(), rule.description());
            }
        }

        return results;
    }

    /** 执行全部验证 */
    public boolean validateAll(String target, Map<String, Object> context) {
        // allMatch is true for an empty stream, so a target with no rules passes.
        return validate(target, context).stream().allMatch(ValidationResult::passed);
    }

    /** 获取目标的所有规则 */
    public List<ValidationRule> getRules(String target) {
        // Copy, so callers cannot alter the registered list.
        return List.copyOf(rules.getOrDefault(target, List.of()));
    }

    /** 清除目标的所有规则 */
    public void clearRules(String target) {
        // The next registerRule for this target starts a new list.
        rules.remove(target);
    }

    /** 验证规则定义 */
    public record ValidationRule(String name, String description, ValidationCheck check) {}

    /** 验证检查定义 */
    @FunctionalInterface
    public interface ValidationCheck {
        boolean test(Map<String, Object> context);
    }

    /** 验证结果 */
    public record ValidationResult(String name, String description, boolean passed) {}
}
