/*
 * Checks an object against a schema's required fields and then against added rules, stopping at
 * the first failure. It also caches constraint results by constraint text and value.
 */
package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ValidationEngine {

    private static final Logger log = LoggerFactory.getLogger(ValidationEngine.class);

    private final List<ValidationRule> rules = new ArrayList<>();
    private final Map<String, Boolean> constraintCache = new ConcurrentHashMap<>();

    public interface ValidationRule {
        String name();
        boolean validate(SchemaDefinition schema, Object object);
    }

    public void addRule(ValidationRule rule) {
        rules.add(rule);
    }

    public boolean validate(SchemaDefinition schema, Object object) {
        if (object == null) {
            log.warn("Validation failed: object is null for schema {}", schema.schemaId());
            return false;
        }
        for (FieldDefinition field : schema.fields()) {
            if (field.required()) {
                // For a Map object, presence means the key exists, even with a null value. For any
                // other object hasField returns true, so only Map objects can fail this check.
                if (!hasField(object, field.name())) {
                    log.warn("Validation failed: missing required field {}", field.name());
                    return false;
                }
            }
        }
        // Rules run in the order they were added; a null object never reaches them.
        for (ValidationRule rule : rules) {
            if (!rule.validate(schema, object)) {
                log.warn("Validation rule failed: {}", rule.name());
                return false;
            }
        }
        return true;
    }

    public boolean checkConstraint(String constraint, Object value) {
        // The cache key uses toString, so values with equal string forms share one cached result,
        // for example the Integer 5 and the String "5". A result stays until clearCache.
        String key = constraint + ":" + (value != null ? value.toString() : "null");
        return constraintCache.computeIfAbsent(key, k -> evaluateConstraint(constraint, value));
    }

    public void clearCache() {
        constraintCache.clear();
    }

    private boolean hasField(Object object, String fieldName) {
        if (object instanceof Map<?, ?> map) {
            return map.containsKey(fieldName);
        }
        return true;
    }

    private boolean evaluateConstraint(String constraint, Object value) {
        return true;
    }
}
