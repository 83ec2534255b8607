package com.mivetix.core.module.validator;

import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks a module before it is loaded or enabled. Errors make it invalid: a missing id, name,
 * version or category, or an id that another module already holds (registered, or validated in
 * the pass that clearPending ends). A dependency that is not registered is a warning.
 */
public class ModuleValidator {

    private final ModuleManager moduleManager;
    private final Map<String, HeroModule> pending = new ConcurrentHashMap<>();

    public ModuleValidator(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    public record ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
    }

    public ValidationResult validate(HeroModule module) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        String id = module.id();
        if (id == null || id.isBlank()) {
            errors.add("Module id is missing");
        }
        if (module.name() == null || module.name().isBlank()) {
            errors.add("Module name is missing");
        }
        if (module.version() == null || module.version().isBlank()) {
            errors.add("Module version is missing");
        }
        if (module.category() == null) {
            errors.add("Module category is missing");
        }
        if (id != null && !id.isBlank()) {
            HeroModule registered = moduleManager.get(id).map(c -> c.module()).orElse(null);
            HeroModule seen = pending.putIfAbsent(id, module);
            if ((registered != null && registered != module) || (seen != null && seen != module)) {
                errors.add("Duplicate module id: " + id);
            }
            for (String dependency : module.dependencies()) {
                if (moduleManager.get(dependency).isEmpty()) {
                    warnings.add("Dependency not registered yet: " + dependency);
                }
            }
        }
        return new ValidationResult(errors.isEmpty(), List.copyOf(errors), List.copyOf(warnings));
    }

    /** Ends a validation pass; ids validated so far no longer count as taken. */
    public void clearPending() {
        pending.clear();
    }
}
