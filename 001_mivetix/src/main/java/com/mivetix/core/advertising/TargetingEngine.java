package com.mivetix.core.advertising;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Reads a campaign's targeting, a JSON object of user attributes and the value each must have,
 * such as {"region":"EU"}. An empty targeting matches every user.
 */
public class TargetingEngine {

    public boolean matches(String targetingJson, Map<String, String> userAttributes) {
        if (targetingJson == null || targetingJson.isBlank()) {
            return true;
        }
        JsonObject targeting = JsonParser.parseString(targetingJson).getAsJsonObject();
        return targeting.entrySet().stream()
                .allMatch(e -> e.getValue().getAsString().equals(userAttributes.get(e.getKey())));
    }
}
