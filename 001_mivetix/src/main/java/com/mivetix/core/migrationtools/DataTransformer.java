package com.mivetix.core.migrationtools;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transforms data between source and target formats using configurable mapping rules.
 * Supports expression-based transformations with ${value} placeholder substitution.
 */
public class DataTransformer {
    private static final Logger log = LoggerFactory.getLogger(DataTransformer.class);

    /**
     * Each rule is keyed by source key, and a later setMappingRule for the same key replaces the
     * earlier rule. ConcurrentHashMap rejects null keys and values.
     */
    private final Map<String, String> mappingRules = new ConcurrentHashMap<>();

    /**
     * Transforms a data value from source format to target format.
     * Applies any registered mapping rule for the source key.
     */
    public TransformedData transform(String sourceKey, String targetKey, String value) {
        // A null sourceKey throws here, because ConcurrentHashMap does not accept null lookups.
        String mapping = mappingRules.get(sourceKey);
        String transformedValue = value;

        if (mapping != null) {
            // Every occurrence of the literal "${value}" is replaced, and a null value is
            // substituted as "". For example, the rule "converted_${value}" with value "42" gives
            // "converted_42". A rule without the placeholder yields the rule text unchanged.
            transformedValue = mapping.replace("${value}", value != null ? value : "");
        }

        // Reached only when there is no rule and value is null, so the returned transformed value
        // is never null.
        if (transformedValue == null) {
            transformedValue = "";
        }

        log.debug("Transformed {} -> {}: \"{}\" -> \"{}\"", sourceKey, targetKey, value, transformedValue);
        return new TransformedData(sourceKey, targetKey, value, transformedValue, true);
    }

    /**
     * Registers a mapping rule for a source key.
     * The targetExpression should contain ${value} as the placeholder for the original value.
     *
     * @param sourceKey the source data key
     * @param targetExpression the transformation expression (e.g., "converted_${value}")
     */
    public void setMappingRule(String sourceKey, String targetExpression) {
        mappingRules.put(sourceKey, targetExpression);
        log.info("Mapping rule set: {} -> {}", sourceKey, targetExpression);
    }

    /**
     * Returns a copy of all registered mapping rules.
     */
    public Map<String, String> getMappingRules() {
        // Snapshot: later rule changes are not visible in it, and the returned map is
        // unmodifiable.
        return Map.copyOf(mappingRules);
    }

    /**
     * Applies transformation to a list of data points using their respective mapping rules.
     */
    public List<TransformedData> applyTransformation(List<TransformedData> dataList) {
        List<TransformedData> results = new ArrayList<>();
        for (TransformedData data : dataList) {
            // Only the keys and original value of each input are used, and any earlier transformed
            // value is recomputed. Output order matches input order, and an empty list gives an
            // empty list.
            results.add(transform(data.sourceKey(), data.targetKey(), data.originalValue()));
        }
        return results;
    }

    /**
     * Validates a transformed data point.
     * Checks that the transformation was marked as successful and has a transformed value.
     */
    public boolean validateTransformation(TransformedData data) {
        // A null input returns false instead of throwing.
        return data != null && data.success() && data.transformedValue() != null;
    }
}
