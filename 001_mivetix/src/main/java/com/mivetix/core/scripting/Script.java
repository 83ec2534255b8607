package com.mivetix.core.scripting;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A registered script: the permissions it declares and its body, which takes the execution
 * context and returns the script's output.
 */
public record Script(String id, String name, Set<String> declaredPermissions,
                     Function<Map<String, Object>, Object> body) {
    public Script {
        declaredPermissions = declaredPermissions != null ? Set.copyOf(declaredPermissions) : Set.of();
    }
}
