package com.mivetix.core.scripting;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The permissions each script declared when it was registered.
 */
public class PermissionManager {

    private final Map<String, Set<String>> declared = new ConcurrentHashMap<>();

    public void declarePermissions(String scriptId, Set<String> permissions) {
        declared.put(scriptId, Set.copyOf(permissions));
    }
}
