/*
 * Maps data type names to DataClass entries that hold a category, a retention in days and two
 * flags. Three types are seeded at construction, and registerClassification adds or replaces
 * entries. classify falls back to a 90-day "unclassified" entry for an unknown type and stores it,
 * so later lookups find it. getClassification returns null for unknown types and adds nothing.
 */
package com.mivetix.core.privacy;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataClassifier {

    private static final Logger log = LoggerFactory.getLogger(DataClassifier.class);

    private final Map<String, DataClass> classifications = new ConcurrentHashMap<>();

    public DataClassifier() {
        classifications.put("email", new DataClass("email", "personal", 365, true, true));
        classifications.put("username", new DataClass("username", "personal", 730, false, false));
        classifications.put("location", new DataClass("location", "sensitive", 180, true, true));
    }

    public DataClass classify(String dataType) {
        DataClass dc = classifications.get(dataType);
        if (dc == null) {
            dc = new DataClass(dataType, "unclassified", 90, false, false);
            classifications.put(dataType, dc);
        }
        return dc;
    }

    public void registerClassification(String dataType, String category,
                                           String retentionDays, boolean encrypted) {
        // Throws NumberFormatException before anything is stored if retentionDays is not a decimal
        // long, for example "30d".
        long days = Long.parseLong(retentionDays);
        // Only the exact string "sensitive" sets the flag; "Sensitive" does not.
        boolean sensitive = "sensitive".equals(category);
        var dc = new DataClass(dataType, category, days, encrypted, sensitive);
        classifications.put(dataType, dc);
        log.info("Classification registered: {} -> {}", dataType, category);
    }

    public DataClass getClassification(String dataType) {
        return classifications.get(dataType);
    }

    public List<DataClass> getAllClassifications() {
        return List.copyOf(classifications.values());
    }
}
